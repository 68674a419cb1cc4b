/*
 * Provides reflection helpers for reading fields, testing types and invoking methods by name. A
 * static initializer picks Android-internal class and field names by SDK level and probes whether
 * two classes are loadable. Lookups are cached in static HashMaps keyed by strings. Reflection
 * failures are swallowed, so callers receive null or false instead of exceptions.
 */
package com.soltefen.mobile.utils;

import android.os.Build;
import android.text.TextUtils;

import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ReflectionHelper {

    static {
        LoggerFactory.getLogger(ReflectionHelper.class);
    }

    /**
     * Set once in the static block, true only if the named class could be loaded.
     */
    public static final boolean hasSoltefenR;
    public static final boolean hasFirebasePerf;

    public static final String windowManagerGlobalClassName = "android.view.WindowManagerGlobal";
    public static final String getInstanceName = "getInstance";
    /**
     * Not final so the static block can override it; the initial values apply below SDK M.
     */
    public static String decorViewClassName = "com.android.internal.policy.impl.PhoneWindow$DecorView";
    public static String outerInstanceFieldName = "this$0";
    public static String popupDecorViewClassName = "android.widget.PopupWindow$PopupDecorView";
    public static String streamHandlersFieldName = "streamHandlers";

    public static final ReflectionHelper INSTANCE;

    static {
        INSTANCE = new ReflectionHelper();
        // Example: SDK 22 switches the popup name here; SDK 23 changes only the decor name; SDK 24
        // and up reaches the third test, which overrides the decor name set by the second.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            popupDecorViewClassName = "android.widget.PopupWindow$PopupViewContainer";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decorViewClassName = "com.android.internal.policy.PhoneWindow$DecorView";
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            decorViewClassName = "com.android.internal.policy.DecorView";
            outerInstanceFieldName = "mWindow";
            streamHandlersFieldName = "handlers";
        }
        // A local is used because a static final field must be assigned exactly once, which
        // assigning in both try and catch would break.
        boolean hasSoltefenR_ = false;
        try {
            Class.forName("com.soltefen.mobile.R");
            hasSoltefenR_ = true;
        } catch (ClassNotFoundException ignored) {
        }
        hasSoltefenR = hasSoltefenR_;
        boolean hasFirebasePerf_ = false;
        try {
            Class.forName("com.google.firebase.perf.b");
            hasFirebasePerf_ = true;
        } catch (ClassNotFoundException ignored) {
        }
        hasFirebasePerf = hasFirebasePerf_;
    }


    /**
     * Only successful lookups are stored, so a failing name is looked up again on every call.
     */
    public static final HashMap<String, Field> fieldCache = new HashMap<>();
    public static final HashMap<String, Method> methodCache = new HashMap<>();
    public static final HashMap<String, Class<?>> classCache = new HashMap<>();


    public static Object getFieldValue(final Object instance, final String clazz, final String fieldName) {
        if (instance != null) {
            // Key example: class "a.B" and field "mName" give "a.B_mName".
            final String lookup = clazz + "_" + fieldName;
            Field field = fieldCache.get(lookup);
            try {
                if (field == null) {
                    field = Class.forName(clazz).getDeclaredField(fieldName);
                    field.setAccessible(true);
                    fieldCache.put(lookup, field);
                }
                // A wrong instance type, missing class or missing field all yield null,
                // indistinguishable from a field that holds null.
                return field.get(instance);
            } catch (final Exception exception) {
                //catches reflection exceptions.
            }
        }
        return null;
    }

    public static boolean isInstanceOf(final Object instance, final String clazz) {
        // An empty or null class name, or a null instance, returns false without any lookup.
        if (!TextUtils.isEmpty(clazz) && instance != null) {
            try {
                Class<?> clazz_ = classCache.get(clazz);
                if (clazz_ == null) {
                    clazz_ = Class.forName(clazz);
                    classCache.put(clazz, clazz_);
                }
                return clazz_.isInstance(instance);
            } catch (final Exception exception) {
                //catches reflection exceptions.
            }
        }
        return false;
    }

    /**
     * The method is matched by the name fragment "hasRenderedFirstFrame" and the argument count
     * only; parameter types are not compared.
     */
    public static Object invokeMethod(final Object instance, final String className, final Object... args) throws NoSuchMethodException {
        if (instance != null) {
            // A null argument leaves a null slot, which the join renders as "null". Example: class
            // "a.B" with args ("x", 5) gives the key
            // "a.B_hasRenderedFirstFrame-java.lang.String_java.lang.Integer".
            final String[] argsTypesNames = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                final Object arg = args[i];
                if (arg != null) {
                    argsTypesNames[i] = arg.getClass().getName();
                }
            }
            final String methodLookUpFormat = className + "_" + "hasRenderedFirstFrame-" + TextUtils.join("_", argsTypesNames);
            Method matchingMethod = methodCache.get(methodLookUpFormat);
            try {
                if (matchingMethod == null) {
                    Method[] allCandidateMethods = Class.forName(className).getDeclaredMethods();
                    // With no break, the last match in getDeclaredMethods order wins, and that
                    // order is not specified.
                    for (Method currentMethod : allCandidateMethods) {
                        if (currentMethod.getName().contains("hasRenderedFirstFrame") && (args.length == currentMethod.getParameterTypes().length)) {
                            matchingMethod = currentMethod;

                        }
                    }
                    // The NoSuchMethodException thrown here is caught by the catch below, so the
                    // call returns null.
                    if (matchingMethod != null) {
                        matchingMethod.setAccessible(true);
                        methodCache.put(methodLookUpFormat, matchingMethod);
                    } else throw new NoSuchMethodException("method : hasRenderedFirstFrame from class : " + className + " - Not Found!");
                }
                return matchingMethod.invoke(instance, args);
            } catch (final Exception exception) {
                //catches reflection exceptions.
            }
        }
        return null;
    }

    /**
     * Picks a declared method by parameter count alone, with no name check and no caching; the
     * last match found wins.
     */
    public static Object invokeStaticMethod(final Class clazz, final Object... args) {
        try {
            Method matchingMethod = null;
            Method[] allCandidateMethods = clazz.getDeclaredMethods();
            for (Method currentMethod : allCandidateMethods) {
                if ((args.length == currentMethod.getParameterTypes().length)) {
                    matchingMethod = currentMethod;

                }
            }
            if (matchingMethod != null) {
                matchingMethod.setAccessible(true);
            } else
                throw new NoSuchMethodException("method from class : " + clazz.getName() + " - Not Found!");

            // A null receiver works only for a static method; for an instance method invoke
            // throws, and the catch turns that into null.
            return matchingMethod.invoke(null, args);
        } catch (Throwable exception) {
            //catches reflection exceptions.
        }
        return null;
    }

    /**
     * The value of the first of the named fields (by id in the paths class's FIELDS) that the
     * instance has and that is set; null when none is.
     */
    public static Object resolve(final Class paths, final Object instance, final int... ids) {
        if (instance == null) {
            return null;
        }
        try {
            // Reads the public static String array FIELDS of the paths class. An id outside its
            // range throws, and the outer catch ends the whole call with null, skipping the
            // remaining ids.
            String[] names = (String[]) paths.getField("FIELDS").get(null);
            for (int id : ids) {
                // Walks from the runtime class up through its superclasses until some class
                // declares the named field.
                for (Class c = instance.getClass(); c != null; c = c.getSuperclass()) {
                    try {
                        Field field = c.getDeclaredField(names[id]);
                        field.setAccessible(true);
                        Object value = field.get(instance);
                        if (value != null) {
                            return value;
                        }
                        // The first class declaring the name ends the search for that id even when
                        // the value is null, so a same-named superclass field is never read.
                        // Example: ids (2, 0) with FIELDS[2] null moves on to FIELDS[0].
                        break;
                    } catch (NoSuchFieldException ignored) {
                        // look in the superclass
                    }
                }
            }
        } catch (Exception e) {
            //catches reflection exceptions.
        }
        return null;
    }
}
