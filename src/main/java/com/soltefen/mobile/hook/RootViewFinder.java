/*
 * Uses reflection to reach the platform's WindowManagerGlobal and turn its list of attached root
 * views into the windows' decor views. A static block looks up the class, its getInstance method,
 * its mViews field, the DecorView class and a field on that class. Each lookup that fails leaves
 * its handle null. The constructor supplies a factory that fetches the WindowManagerGlobal
 * instance and builds an ordered list of resolvers. findRootViews runs each root view through
 * those resolvers and collects the first non-null result per root.
 */
package com.soltefen.mobile.hook;

import android.os.Build;
import android.view.View;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.WeakHolder;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.utils.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the active windows' root views held by the WindowManagerGlobal.
 */
public final class RootViewFinder extends WeakHolder<Object> {

    public static final Logger logger = LoggerFactory.getLogger(RootViewFinder.class);
    /**
     * Set true as soon as the WindowManagerGlobal class loads, even if the later method or field
     * lookups in the static block fail and leave their handles null.
     */
    public static boolean initialized;
    public static final Method getInstanceMethod;
    public static final Field viewsField;
    public static final Class<?> decorViewClass;
    public static final Field rootsField;
    /**
     * Holds ViewResolver instances tried in list order: the DecorView resolver first, then one
     * popup resolver.
     */
    public final ArrayList decorViewMatchers;

    static {
        initialized = false;
        // Each lookup is stored in a local first, because a static final field must be assigned
        // exactly once whether or not the try blocks throw.
        Method getInstance = null;
        Field mViewsField = null;
        Class<?> decorClass = null;
        Field mRootsField = null;

        try {
            Class<?> wmgClass = Class.forName(ReflectionHelper.windowManagerGlobalClassName);
            try {
                getInstance = wmgClass.getMethod(ReflectionHelper.getInstanceName);
            } catch(Exception e){
                logger.logException('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk",e);
            }
            try {
                mViewsField = wmgClass.getDeclaredField("mViews");
                // setAccessible is required because mViews is not public; without it, get throws
                // IllegalAccessException.
                mViewsField.setAccessible(true);
            }catch(Exception e){
                logger.logException('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.",e);
            }

            try {
                decorClass = Class.forName(ReflectionHelper.decorViewClassName);
                mRootsField = decorClass.getDeclaredField(ReflectionHelper.outerInstanceFieldName);
                mRootsField.setAccessible(true);
            }catch(Exception e){
                logger.logException('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.",e);
            }
            // Reached only when Class.forName succeeded, since each inner failure is caught and
            // logged on its own.
            initialized = true;
        } catch (Exception e) {
            logger.logException('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.",e);
        }

        getInstanceMethod = getInstance;
        viewsField = mViewsField;
        decorViewClass = decorClass;
        rootsField = mRootsField;
    }

    public RootViewFinder() {
        super(0);
        // The factory gives a null result, not an exception, when getInstance cannot be invoked.
        // Only an uninitialised class state throws.
        factory = new ElementSupplier<Object>() {
            @Override
            public Object create() throws TaskExecutionException {
                if (!initialized){
                    throw new TaskExecutionException("Failed to initialize WindowManagerGlobal reflection fields");
                }
                Object windowManagerGlobal = null;
                try {
                    // getInstance is static, so null is passed as the receiver.
                    windowManagerGlobal = getInstanceMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    logger.log('e', "Invocation target exception when trying to invoke method getInstance for class WindowManagerGlobal");
                } catch (IllegalAccessException e) {
                    logger.log('e', "Illegal access exception when trying to invoke method getInstance for class WindowManagerGlobal");
                } catch (Exception e) {
                    logger.logException('e', "General exception when trying to obtain WindowManagerGlobal object", e);
                }
                return windowManagerGlobal;
            }
        };

        decorViewMatchers = new ArrayList();
        decorViewMatchers.add(new DecorViewResolver(decorViewClass, rootsField));

        ViewResolver resolver;
        // Android API level 28 and below use a reflective resolver on PopupWindow's inner decor
        // class. "this$0" is the compiler-generated field that links an inner class instance to
        // its enclosing instance. Newer levels, or any reflection failure, fall back to
        // PopupDecorViewMatcher.
        if (Build.VERSION.SDK_INT <= 28){
            try {
                Class<?> popupDecorViewClass = Class.forName(ReflectionHelper.popupDecorViewClassName);
                Field mRootField = popupDecorViewClass.getDeclaredField("this$0");
                mRootField.setAccessible(true);
                resolver = new PopupWindowResolver(popupDecorViewClass, mRootField);
            } catch (Exception e) {
                logger.logException('e', "failed to init required fields, it might be related to unsupported sdk or a new untested sdk.",e);
                resolver = new PopupDecorViewMatcher();
            }
        } else {
            resolver = new PopupDecorViewMatcher();
        }

        decorViewMatchers.add(resolver);
    }

    /**
     * Throws when initialisation failed or no WindowManagerGlobal is given. Returns null when
     * mViews itself is null. Otherwise returns a list, possibly empty, of resolved decor views.
     * Errors while reading are logged and end the scan, and the roots matched so far are returned.
     */
    public final ArrayList findRootViews(Object windowManagerGlobal) throws TaskExecutionException {
        if (!initialized){
            throw new TaskExecutionException("Failed to initialize WindowManagerGlobal reflection fields");
        }
        if (windowManagerGlobal == null){
            throw new TaskExecutionException("Expecting windowManagerGlobal not null");
        }
        // INPUT: WindowManagerGlobal
        // OUTPUT: ROOT VIEWS LIST
        ArrayList matchingRoots = new ArrayList();
        Object rootViews;
        try {
            rootViews = viewsField.get(windowManagerGlobal);
            if (rootViews == null) {
                logger.log('w', "WindowManagerGlobal does not hold any reference to any root views at this point");
                return null;
            } else {
                List<View> rootViewsList;
                // The field is accepted as either a List or a View array, and an array is wrapped
                // with Arrays.asList. Any other type raises TaskExecutionException naming the
                // actual class.
                if (rootViews instanceof List) {
                    rootViewsList = (List<View>) rootViews;
                } else if (rootViews instanceof View[]) {
                    rootViewsList = Arrays.asList((View[]) rootViews);
                } else {
                    throw new TaskExecutionException("Expecting either Views [] or List<View>; actual " + rootViews.getClass().getSimpleName());
                }

                for (View root: rootViewsList) {
                    logger.log('d', "current root view class %s hash %d", root.getClass(), root.hashCode());
                    // The first resolver that both matches the root and resolves it to non-null
                    // wins, and break moves on to the next root. A resolver that matches but
                    // resolves to null lets the next resolver try the same root.
                    for (ViewResolver resolver : (ArrayList<ViewResolver>) decorViewMatchers) {
                        // "filter" window/dialog/Popup root views (decor view)
                        if (resolver.matches(root)){
                            logger.log('d', "current root view is indeed a window's DecorView");
                            Object decorView = resolver.resolve(root);
                            if (decorView != null) {
                                matchingRoots.add(decorView);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException e){
            logger.log('e', "Illegal access exception when trying to obtain mViews field from WindowManagerGlobal");
        } catch (ClassCastException e) {
            logger.log('e', "ClassCastException when trying to cast mViews field of WindowManagerGlobal to List<View>");
        } catch (Exception e) {
            logger.logException('e', "General exception when trying to obtain Active stack window.", e);
        }

        return matchingRoots;
    }

}
