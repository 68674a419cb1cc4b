/*
 * Looks up two classes through a static helper call once, when the class loads, and then gives
 * each instance reflective access to fields of the first class. The static block keeps null in
 * either class field when the helper throws or returns something other than a Class. The
 * constructor sets enabled only when viewPagerClass was found. It clears enabled again if field
 * setup throws, or if the type-based fallback search finds no field.
 */
package com.soltefen.mobile.D;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.utils.ReflectionHelper;
import com.soltefen.mobile.util.WorkManagerInitializer;

import java.lang.reflect.Field;

public final class PagerReflection {

    public static final Logger LOG = LoggerFactory.getLogger(PagerReflection.class);

    public final static Class<?> viewPagerClass;
    public final static Class<?> scrollerClass;

    /**
     * Either field stays null when the class has no field of that name; the constructor makes each
     * field it finds accessible.
     */
    public Field scrollStateField = null;
    public Field pageTransformerField = null;
    public final Object lock = new Object();

    /**
     * Stays true when viewPagerClass exists and field setup neither threw nor failed the fallback
     * search.
     */
    public boolean enabled = false;

    static {
        Class<?> clazz;
        try {
            // A result that is not a Class, null included, and any Throwable both leave the class
            // field null, so loading this class does not fail here.
            Object tmp = ReflectionHelper.invokeStaticMethod(WorkManagerInitializer.class, 0, 1, 2, 3, 4, 5);
            clazz = tmp instanceof Class ? (Class<?>) tmp : null;
        } catch (Throwable ignore) {
            clazz = null;
        }
        viewPagerClass = clazz;

        try {
            Object tmp = ReflectionHelper.invokeStaticMethod(WorkManagerInitializer.class, 0, 1, 2, 3, 4, 5, 6);
            clazz = tmp instanceof Class ? (Class<?>) tmp : null;
        } catch (Throwable ignore) {
            clazz = null;
        }
        scrollerClass = clazz;
    }

    public PagerReflection() {
        if (viewPagerClass != null) {
            enabled = true;
            try {
                // getField returns null rather than throwing, so a missing scroll-state field on
                // its own leaves enabled true.
                scrollStateField = getField(viewPagerClass, "mScrollState");
                if (scrollStateField != null) {
                    scrollStateField.setAccessible(true);
                }
                pageTransformerField = getField(viewPagerClass, "mPageTransformer");
                if (pageTransformerField != null) {
                    pageTransformerField.setAccessible(true);
                }
                // The fallback runs only when scrollerClass is known and the lookup by name
                // failed; with scrollerClass unknown, a null pageTransformerField leaves enabled
                // true.
                if (scrollerClass != null && pageTransformerField == null) {
                    // fall back to the first declared field whose type is scrollerClass
                    Field[] fields = viewPagerClass.getDeclaredFields();
                    for (Field field : fields) {
                        Class<?> fieldClass = field.getType();
                        if (fieldClass.equals(scrollerClass)) {
                            pageTransformerField = field;
                            break;
                        }
                    }
                    if (pageTransformerField == null) {
                        enabled = false;
                    } else {
                        pageTransformerField.setAccessible(true);
                    }
                }
            } catch (Throwable ex) {
                // Any Throwable from the lookups or from setAccessible disables the instance and
                // is logged.
                enabled = false;
                LOG.logException('e', "Error trying Initialize Reflection ViewPager class", ex);
            }
        }
    }

    /**
     * Returns the class's own declared field, or null after logging when there is none;
     * getDeclaredField does not search superclasses.
     */
    private Field getField(final Class<?> parserClass, final String fieldName) {
        try {
            return parserClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            LOG.log('e', "Exception field: %s not found", fieldName, e);
            return null;
        }
    }
}
