package com.soltefen.mobile.external.plugins;

import android.graphics.Rect;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * External Plugin access to {@link ViewInfo}.
 *
 */
public interface ViewInfo {

	/**
	 * @return Map containing the view's attributes.
	 */
	
	Map getAttributes();

	/**
	 * @return Map of key-value extras.
	 */
	
	Map getExtras();
	
	/** 
	 * @return View's rects. 
	 */

	List<Rect> getRects();
	
	/** 
	 * @return View's current or latest enable state. 
	 */

	boolean isEnabled();
	
	/** 
	 * @return View being intercepted. 
	 */

	View getView();

	/**
	 * @return Root view.
	 */
	
	View getRootView();
	

}
