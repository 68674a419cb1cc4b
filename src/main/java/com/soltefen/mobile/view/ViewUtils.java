package com.soltefen.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.D.PagerReflection;
import com.soltefen.mobile.util.WorkManagerInitializer;
import com.soltefen.mobile.utils.ReflectionHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class providing utility methods for common operations regarding {@link View}
 */
public final class ViewUtils {

    public static final Logger log = LoggerFactory.getLogger(ViewUtils.class);

    // get the telemetryClass if exist
    public static final Class<?> telemetryClass;

    // pager reflection helper
    public static final PagerReflection helper;

    // get the RecyclerView class if exist
    public static final Class<?> recyclerViewClass;

    // maps of the input type known names
    public static final HashMap inputTypeNames;

    static {
        // Any failure in the reflective lookup is swallowed, and a result that is not a Class
        // leaves telemetryClass null, so isAdapterGroup skips that check.
        Class<?> cls = null;
        try {
            Object objectMonitoringDebuggerExSdkClass = ReflectionHelper.invokeStaticMethod(WorkManagerInitializer.class, 0);
            if (objectMonitoringDebuggerExSdkClass instanceof Class) {
                cls = (Class<?>) objectMonitoringDebuggerExSdkClass;
            }
        } catch (Throwable ignore) {
        }
        telemetryClass = cls;

        helper = new PagerReflection();

        Class<?> recyclerClass = null;
        try {
            // When the v7 RecyclerView is not on the classpath this stays null and only the error
            // is logged.
            recyclerClass = Class.forName("android.support.v7.widget.RecyclerView");
        } catch (Throwable e) {
            log.log('e', "Error trying to create v7 RecyclerView class: %s", e.getMessage());
        }
        recyclerViewClass = recyclerClass;

        // map of the input type known names
        inputTypeNames = new HashMap();
        // TYPE_NULL maps to null so that getInputTypeName returns null for 0.
        inputTypeNames.put(InputType.TYPE_NULL, null);
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT, "text");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "textUri");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "textEmailAddress");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT, "textEmailSubject");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, "textShortMessage");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE, "textLongMessage");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, "textPersonName");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, "textPostalAddress");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "textPassword");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, "textVisiblePassword");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT, "textWebEditText");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER, "textFilter");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC, "textPhonetic");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, "textWebEmailAddress");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, "textWebPassword");
        inputTypeNames.put(InputType.TYPE_CLASS_NUMBER, "number");
        inputTypeNames.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "numberPassword");
        inputTypeNames.put(InputType.TYPE_CLASS_PHONE, "phone");
        inputTypeNames.put(InputType.TYPE_CLASS_DATETIME, "datetime");
        inputTypeNames.put(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, "date");
        inputTypeNames.put(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, "time");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "textCapCharacters");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "textCapWords");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "textCapSentences");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, "textAutoCorrect");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, "textAutoComplete");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "textMultiLine");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, "textImeMultiLine");
        inputTypeNames.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "textNoSuggestions");
        inputTypeNames.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, "numberSigned");
        inputTypeNames.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "numberDecimal");
    }

    /**
     * Convert char sequence into string.
     *
     * @param charSequence the {@link CharSequence} to convert.
     * @return returns the given char sequence as a string or null if a null char sequence was given.
     * <p>
     * Thread safety: Safe.
     */
    @Nullable
    public static String toStringOrNull(@Nullable CharSequence charSequence) {
        return charSequence != null ? charSequence.toString() : null;
    }

    /**
     * Returns the bounding rectangle of the view considering the visible area and the current drawable area, without taking transform matrix into account.
     *
     * @param view the view to retrieve the visible bounds of or null.
     * @return a rectangle representing the visible bounds of the view,
     * or an empty rectangle if the view is null or if it has no visible bounds.
     * <p>
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     */
    public static Rect getBounds(View view) {
        final Rect bounds;
        if (view instanceof ViewDescriptor) {
            final ViewDescriptor descriptor = (ViewDescriptor) view;
            // Descriptors supply their own bounds, which are returned as the descriptor gives
            // them.
            bounds = descriptor.getBounds();
        } else if (view != null) {
            bounds = new Rect();
            // getGlobalVisibleRect returns false when no part of the view is visible; the fallback
            // then uses the on-screen location and size.
            if (!view.getGlobalVisibleRect(bounds)) {
                computeScreenRect(bounds, view);
            }
        } else {
            bounds = new Rect();
        }
        return bounds;
    }

    /**
     * Returns the exact name if the value is a key. Otherwise it joins with '|' every known key
     * whose bits are all set. For example, text|password|multi-line gives "text", "textPassword"
     * and "textMultiLine" in HashMap iteration order. It returns null for 0 or when nothing
     * matches.
     */
    public static String getInputTypeName(int inputType) {
        String typeName = (String) inputTypeNames.get(inputType);
        if (typeName == null && inputType != InputType.TYPE_NULL) {
            // if the result is null (means bit flags) but it's not TYPE_NULL, search the right flag name.
            StringBuilder typeNameSb = new StringBuilder();
            // check all options
            for (Object flag : inputTypeNames.keySet()) {
                // TYPE_NULL is excluded because 0 is a bit subset of every value and would always
                // match.
                if ((((Integer) flag) & inputType) == (Integer) flag && ((Integer) flag) != InputType.TYPE_NULL)  {
                    typeNameSb.append(inputTypeNames.get(flag)).append('|');
                }
            }
            if (typeNameSb.length() != 0) {
                // Drops the trailing '|' left by the loop.
                typeNameSb.deleteCharAt(typeNameSb.length() - 1);
                typeName = typeNameSb.toString();
            } else {
                typeName = null;
            }
        }
        return typeName;
    }

    /**
     * Finds parent view of type {@link ViewGroup}.
     *
     * @param view the view to get its parent.
     * @return parent of the view of type {@link ViewGroup} or null.
     * <p>
     * Thread safety: Safe if all the arguments are safe.
     */
    @Nullable
    public static ViewGroup getParentGroup(@Nullable View view) {

        if (view != null && view.getParent() instanceof ViewGroup) {
            return (ViewGroup) view.getParent();
        }
        return null;
    }

    /**
     * Finds child view of type {@link View} within {@link ViewGroup}.
     *
     * @param parent    the parent {@link ViewGroup} to work with.
     * @param className the class name of the view to find.
     * @param depth     the maximum nested depth to search.
     * @return child view of type {@link View} or null.
     * <p>
     * Thread safety: Safe if all the arguments are safe.
     */
    @Nullable
    public static View findChildView(@Nullable ViewGroup parent, @NonNull String className, int depth) {
        if (parent != null && parent.getChildCount() > 0) {
            for (int i = 0; i < parent.getChildCount(); ++i) {
                // Safe to call android.view.ViewGroup#getChildCount and android.view.ViewGroup#getChildAt
                final View child = parent.getChildAt(i);
                // Direct children are tested before descending, so a matching child wins over
                // deeper matches within the same branch.
                if (ReflectionHelper.isInstanceOf(child, className)) {
                    return child;
                }
                // Recursion continues while depth >= 0, so depth d inspects d + 2 levels of
                // descendants. With depth 0, both children and grandchildren are checked.
                if (child instanceof ViewGroup && depth >= 0) {
                    final View view = findChildView((ViewGroup) child, className, depth - 1);
                    if (view != null) {
                        return view;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a unique key for a view
     * Thread safety: Safe
     *
     * @param view the view
     * @return Unique key for the view
     */
    public static int getViewKey(@NonNull View view) {
        // Uses the label hash for descriptors with a label, otherwise the view id. Views without
        // an id all share View.NO_ID.
        return view instanceof ViewDescriptor &&
                ((ViewDescriptor) view).getLabel() != null ?
                ((ViewDescriptor) view).getLabel().hashCode() :
                view.getId();
    }

    /**
     * Returns the resource name of a view
     * Thread safety: Safe
     *
     * @param view the view
     * @return Resource name of the view
     */
    public static String getViewName(@NonNull View view) {
        String viewName = null;
        if (view instanceof ViewDescriptor) {
            viewName = ((ViewDescriptor) view).getLabel();
        } else if (view.getId() != View.NO_ID && view.getContext() != null) {
            try {
                String resourceName = view.getContext().getResources().getResourceName(view.getId());
                // Resource names have the form "package:type/entry". For example,
                // "com.app:id/submit" yields "submit". Any other shape gives null.
                String[] parts = resourceName.split("/");
                if (parts.length == 2) {
                    viewName = parts[1];
                }
            } catch (Resources.NotFoundException ignored) { }
        }
        return viewName;
    }

    /**
     * Returns the on-screen rectangle of the view, computed from its location on screen and its size.
     *
     * @param view the view to retrieve the bounds of or null.
     * @return a rectangle representing the bounds of the view on screen,
     * or an empty rectangle if the view is null.
     * <p>
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     */
    @NonNull
    public static Rect getVisibleBounds(@Nullable View view) {
        Rect rect = new Rect();
        if (view instanceof ViewDescriptor) {
            final ViewDescriptor descriptor = (ViewDescriptor) view;
            rect = descriptor.getBounds();
        } else if (view != null) {
            // Unlike getBounds, this never clips to the visible area.
            computeScreenRect(rect, view);
        }
        return rect;
    }

    /**
     * Store in the given rect coordinates the {@link Rect} values computed using the {@link View#getLocationOnScreen(int[])} values.
     *
     * @param rect computed output. the computed {@link Rect}.
     * @param view the {@link View} to compute bounds for.
     */
    public static void computeScreenRect(@NonNull Rect rect, @NonNull View view) {
        if (view instanceof ViewDescriptor) {
            final ViewDescriptor descriptor = (ViewDescriptor) view;
            rect.set(descriptor.getBounds());
        } else if (view != null) {
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            int viewHeight = view.getHeight();
            int viewWidth = view.getWidth();
            int viewX = viewLocation[0];
            int viewY = viewLocation[1];
            rect.set(viewX, viewY, viewX + viewWidth, viewY + viewHeight);
        }
    }

    /**
     * Returns the window of the activity hosting the view.
     *
     * @param view the view whose window is returned.
     * @return the window or null.
     * <p>
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     */
    public static Window getWindow(@Nullable View view) {
        Window window = null;
        Context context = view != null ? view.getContext() : null;
        // Only an Activity context is recognised. Wrapped contexts and null views are logged and
        // yield null.
        if (context instanceof Activity) {
            window = ((Activity) context).getWindow();
        } else {
            log.log('e', "Error retrieving Window from view: %s", view);
        }
        return window;
    }

    /**
     * Same formula as String.hashCode over the lowercased characters. For example, "Ab" gives
     * 31*97 + 98 = 3105.
     */
    public static int hashLowerCase(char[] chars) {
        int h = 0;
        for (char ch : chars) {
            h = 31 * h + Character.toLowerCase(ch);
        }
        return h;
    }

    /**
     * Returns whether the view is visible and can be interacted with.
     *
     * @param view            the view to check.
     * @return true if the view is visible and interactive.
     * <p>
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     */
    public static boolean isInteractive(View view) {
        ViewParent parent = view.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        // Only the view's own visibility is checked, not its ancestors'. A child of an adapter
        // group counts as interactive whatever its own type.
        return ((view.getVisibility() == View.VISIBLE) &&
                (view instanceof WebView ||
                        view instanceof EditText ||
                        view instanceof AbsSeekBar ||
                        view instanceof Button ||
                        // 6: interactive descriptor type
                        hasTypeCode(6, view) ||
                        view.hasOnClickListeners() ||
                        (group != null && (isAdapterGroup(group)))));
    }

    /**
     * Returns true when the group is an {@link AdapterView}, an instance of the telemetry class or of the v7 RecyclerView class.
     *
     * @param parent           the view parent to check.
     * @return true if the group is an adapter group.
     * <p>
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     */
    public static boolean isAdapterGroup(@NonNull ViewGroup parent) {
        // The telemetry and RecyclerView checks are skipped when those classes were not resolved
        // at class load.
        boolean adapterAndroidGroup = parent instanceof AdapterView;
        boolean adapterTelemetryGroup = telemetryClass != null && telemetryClass.isInstance(parent);
        boolean adapterRecyclerGroup = recyclerViewClass != null && recyclerViewClass.isInstance(parent);
        return adapterAndroidGroup || adapterTelemetryGroup || adapterRecyclerGroup;
    }

    /**
     * False for null or for any object that is not a ViewDescriptor.
     */
    public static boolean hasTypeCode(int typeCode, @Nullable Object typeCodeCarrier) {
        return typeCodeCarrier instanceof ViewDescriptor && ((ViewDescriptor) typeCodeCarrier).getType() == typeCode;
    }

    /**
     * Checks whether the view is totally inside one of the rectangles in the array of rectangles.
     *
     * @param view         the view to check.
     * @param occlusionMap the array of rectangles.
     * @return true if the view is inside one of the rectangles or false otherwise.
     * <p>
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     */
    public static boolean isInsideAny(@NonNull View view, @Nullable ArrayList occlusionMap) {

        final Rect viewBounds = getVisibleBounds(view);
        Boolean inside = null;

        if (!com.google.firebase.b.m(occlusionMap)) {
            inside = false;
            if (!com.google.firebase.b.m(occlusionMap)) {
                ArrayList<Rect> rects = (ArrayList<Rect>) occlusionMap;
                for (Rect rect : rects) {
                    // A rect must contain the view's whole bounds; null entries are ignored.
                    inside = inside || rect != null && rect.contains(viewBounds);
                }
            } else {
                inside = null;
            }
        }

        return inside != null && inside;
    }

    /**
     * Returns true if the given view and its ancestors of type {@link View} are visible in the layout tree. A view is determined as visible according
     * to its visibility and alpha. If one of the ancestors is a camouflage then it is also considered visible.
     * A view whose chain of ancestors ends without a non-view parent is not considered visible.
     * Thread safety: Safe if all arguments can be accessed safely from current thread.
     *
     * @param view the {@link View} to check.
     * @return true if it visible and false otherwise.
     */
    public static boolean isVisibleInTree(@Nullable View view) {

        // The starting view's visibility is checked first; ancestors are tested for visibility and alpha.
        if (view != null && view.getVisibility() == View.VISIBLE) {

            View element = view;
            // A zero alpha anywhere on the chain, or a null parent (a detached tree), ends in
            // false.
            while (element.getVisibility() == View.VISIBLE && element.getAlpha() != 0) {
                ViewParent parent = element.getParent();
                if (parent == null) {
                    break;
                }
                // 4: camouflage descriptor type
                if (!(parent instanceof View) || hasTypeCode(4, parent)) {
                    return true;
                }
                element = (View) parent;
            }
        }
        return false;
    }

    /**
     * Returns if the view found visible at the current screen. Check if the view is visible basically means check the {@link View#getVisibility()} state.
     *
     * @param view the view.
     * @return true if the view is visible.
     */
    public static boolean isDisplayed(@Nullable View view) {
        // Alpha must be strictly positive and the view attached to a window.
        return view != null && view.getVisibility() == View.VISIBLE && view.getAlpha() > 0.0f && view.isAttachedToWindow();
    }
}
