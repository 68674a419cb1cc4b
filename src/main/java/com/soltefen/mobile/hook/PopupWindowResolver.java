/*
 * Reads a PopupWindow from a view through a reflective field. matches accepts views whose class is
 * popupClass or a subclass of it.
 */
package com.soltefen.mobile.hook;

import android.view.View;
import android.widget.PopupWindow;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;

public final class PopupWindowResolver implements ViewResolver {

    public static final Logger logger = LoggerFactory.getLogger(PopupWindowResolver.class);
    public final Class<?> popupClass;
    public final Field popupField;

    public PopupWindowResolver(Class<?> popupClass, Field popupField) {
        this.popupClass = popupClass;
        this.popupField = popupField;

    }

    @Override
    public Object resolve(View clientTarget) {
        PopupWindow popupWindow = null;
        try {
            // An IllegalAccessException leaves the result null; other exceptions, such as a
            // ClassCastException from a value that is not a PopupWindow, are not caught and reach
            // the caller.
            popupWindow = (PopupWindow) popupField.get(clientTarget);
        } catch (IllegalAccessException e) {
            logger.log('e', "Exception when trying to obtain Popup Window from object {}", clientTarget, e);
        }
        return popupWindow;
    }

    @Override
    public boolean matches(View clientTarget) {
        Class<?> popupClass = clientTarget.getClass();
        return this.popupClass.isAssignableFrom(popupClass);
    }
}
