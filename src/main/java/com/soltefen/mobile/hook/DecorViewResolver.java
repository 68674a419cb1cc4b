/*
 * Gets a Window from a view by reading a reflective field, and matches views whose class is a
 * configured class or a subclass of it. resolve logs any failure and returns null for it. An
 * object of a class without the field makes the read throw, and the catch-all turns that into null
 * as well.
 */
package com.soltefen.mobile.hook;

import android.view.View;
import android.view.Window;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;

public final class DecorViewResolver implements ViewResolver {

    public static final Logger logger = LoggerFactory.getLogger(DecorViewResolver.class);
    public final Class<?> windowClass;
    /**
     * Field read from the target view; its value is cast to Window.
     */
    public final Field decorViewField;

    public DecorViewResolver(Class<?> windowClass, Field decorViewField) {
        this.windowClass = windowClass;
        this.decorViewField = decorViewField;
    }

    @Override
    public Object resolve(View clientTarget) {
        try {
            // The cast makes a non-Window field value throw ClassCastException, which the second
            // catch handles.
            return (Window) this.decorViewField.get(clientTarget);
        } catch (IllegalAccessException e) {
            logger.log('e', "Illegal access exception when trying to obtain outer window class from it's internal class member DecorView");
        } catch (ClassCastException e) {
            logger.log('e', "ClassCastException when trying to cast outer window class obtain view DecorView this$0 field to Window");
        } catch (Exception e) {
            logger.logException('e', "General exception when trying to obtain outer window class from DecorView", e);
        }
        // Reached only after one of the catches ran, so every failure ends in a null result.
        logger.log('w', "Failed to obtain window from decorView");
        return null;
    }

    @Override
    public boolean matches(View clientTarget) {
        Class<?> windowClass1 = clientTarget.getClass();
        // Subclasses of windowClass also match, because isAssignableFrom accepts the class itself
        // and anything derived from it.
        return this.windowClass.isAssignableFrom(windowClass1);
    }
}
