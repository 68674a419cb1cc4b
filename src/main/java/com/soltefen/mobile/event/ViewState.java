/*
 * Describes one view event: a type string, a property map, and optional screen name, views,
 * activity class and owner category; handlers such as FatalExceptionHandler read flags from its
 * properties.
 */
package com.soltefen.mobile.event;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public final class ViewState {

    public static final Logger log = LoggerFactory.getLogger(ViewState.class);
    public final String type;
    public final Map<String, Object> properties;
    public String screenName;
    public View view;
    public View overlayView;

    public Class<? extends Activity> activityClass;

    public EventDispatcher.EventCategory owner;

    public ViewState(String type) {
         this.type = type;
         properties = new HashMap<>();
    }

    public ViewState (String type , HashMap<String,Object> newProperties){
        this.type = type;
        // The given map is stored as it is, so later changes made by the caller show up here.
        properties = newProperties;
    }

    public <T> T getProperty(String propertyKey) {
        T property = null;
        try{
            property = (T) properties.get(propertyKey);
        } catch (ClassCastException ex){
            log.logException('e' , "Can't cast object %s for propertyKey %s. returning null" , ex , propertyKey);
        }

        // A missing key gives null.
        return property;
    }

    public int getFlutterViewId(){
        Object p = properties.get("flutterViewId");
        // A missing key or any non-Integer value, e.g. a Long, gives -1.
        return (p instanceof Integer ) ?  (int)p: -1;
    }

    public ViewState(Class<? extends Activity> activityClass, String screenName, View view, View overlayView) {
        // States built from an activity always use the FragmentLoaded type.
        this("FragmentLoaded");
        this.activityClass = activityClass;
        this.screenName = screenName;
        this.view = view;
        this.overlayView = overlayView;
    }

    // the NULLABLE instance is created but not kept
    static {
        new ViewState("NULLABLE");
    }
}
