/*
 * Finds the views in a window's view tree that must be masked, or otherwise carry capture rules,
 * and records them as ViewSnapshots. A depth-first walker drives a visitor that fills one reusable
 * MaskViewProperty per view and asks the MaskResolver for CaptureRules. A view with no rules of
 * its own inherits its parent's rules through parentStates, but only from a parent already visited
 * and recorded in the same walk. collectCachedSensitive shares a per-activity map of weak view
 * references between walks, so views found earlier are restored while they stay visible. When the
 * ratio check is on, an opaque view covering enough of the screen drops the collected views that
 * lie inside it. addTo then copies a result set onto an event.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltefen.mobile.AppContext;
import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.EventReporter;
import com.soltefen.mobile.D.PagerReflection;
import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.D.ViewTraverser;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskViewProperty;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.hybrid.SensitiveViewWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class SensitiveViewDetector {

    public static final Logger logger = LoggerFactory.getLogger(SensitiveViewDetector.class);
    public final EventReporter reporter;
    public final ViewTraverser<View> viewWalker;
    public final MaskingPolicy detectionConfig;

    /**
     * Per-activity cache: activity uid, then View.hashCode, then a weak reference to the view and
     * the rules it was collected with. The weak reference lets a discarded view be
     * garbage-collected; such entries are pruned when the next visitor for that activity is built.
     */
    public final Map<Integer, Map<Integer, Pair<WeakReference<View>, CaptureRules>>> pairCache;

    /**
     * Screen width times height in pixels, shared by every instance and overwritten by each
     * constructor. For example, 1080 by 2400 gives 2,592,000. It stays -1 while display metrics
     * are unavailable, which keeps the covering-view check off.
     */
    public static int screenArea = -1;


    public SensitiveViewDetector(ViewTraversal.DepthFirstWalker walker, MaskingPolicy detectionSettings,
                                 HashMap<Integer, Map<Integer, Pair<WeakReference<View>, CaptureRules>>> pairCache, EventReporter reporter) {
        this.viewWalker = walker;
        detectionConfig = detectionSettings;

        this.pairCache = pairCache;

        this.reporter = reporter;

        // screen area in pixels, used for the covering-view ratio check
        DisplayMetrics metrics = DeviceInfoCollector.getDisplayMetrics(AppContext.getContext());

        if (metrics != null) {
            screenArea = metrics.widthPixels * metrics.heightPixels;

        }

    }


    /**
     * Uses a throwaway cache map and returns a copy of sensitiveEntries, so only views whose final
     * rules mask them are returned. Clearing parentStates drops the visitor's strong references to
     * the walked views.
     */
    public final HashSet<ViewSnapshot> collectSensitive(MaskResolver context, View view, boolean strictMode) {
        SensitiveViewVisitor visitor = new SensitiveViewVisitor(detectionConfig, context, new HashMap<>(), strictMode, reporter);
        viewWalker.walk(view, visitor);
        HashSet<ViewSnapshot> res = new HashSet<>(visitor.sensitiveEntries);
        visitor.parentStates.clear();
        visitor.parentStates = null;
        return res;
    }


    /**
     * Works like collectSensitive, but on this activity's map in pairCache, created on first use,
     * so the map outlives the walk. The result is sensitiveViews, which also holds resolved
     * unmasked views and views restored from earlier walks.
     */
    public final Set<ViewSnapshot> collectCachedSensitive(MaskResolver context, View view, boolean strictMode, int activityUid) {
        SensitiveViewVisitor visitor = null;
        if (!pairCache.containsKey(activityUid))
            pairCache.put(activityUid, new HashMap<>());

        Map<Integer, Pair<WeakReference<View>, CaptureRules>> resolved = pairCache.get(activityUid);
        visitor = new SensitiveViewVisitor(detectionConfig, context, resolved, strictMode, reporter);
        viewWalker.walk(view, visitor);

        visitor.parentStates.clear();
        visitor.parentStates = null;

        // The visitor's own synchronized set is returned, not a copy.
        return visitor.sensitiveViews;
    }


    /**
     * Puts the sensitive views' bounds on the event as clip rects, and the texts of encrypted views
     * (with their style) as its texts, which are encrypted by their group before they are sent.
     */
    public static void addTo(EventInfo event, Set<ViewSnapshot> sensitive) {
        // Each snapshot goes through CaptureMappers.TO_CLIP_RECT for the clip rects and through a
        // new DataExtractor for the tags.
        event.addClipRects(com.google.firebase.b.h(sensitive, CaptureMappers.TO_CLIP_RECT));
        List styles = com.google.firebase.b.h(sensitive, new DataExtractor());
        // The tag list can hold nulls; every null is removed before the tags reach the event.
        styles.removeAll(Collections.singleton(null));
        event.addTags(styles);
    }


    /**
     * A simpler visitor with no cache, wrapper or covering-view handling; masked views and views
     * that inherit a masked state from their parent are collected.
     */
    public static final class BasicSensitiveViewVisitor extends ViewTraverser.TextVisitor {

        /**
         * Unmasked rules, used when neither the view nor its parent supplies any.
         */
        public static final CaptureRules defaultState;
        public final MaskResolver context;
        public final Set<ViewSnapshot> sensitiveViews;
        public final boolean strictMode;
        public final MaskViewProperty viewInfo;
        public final ViewTraverser.TraversalState resultState;

        public final MaskingPolicy detectionSettings;
        /**
         * Rules of each view this visitor collected, keyed by the view itself; children look up
         * their parent here.
         */
        public HashMap<View, CaptureRules> parentStates = new HashMap<View, CaptureRules>();


        static {
            CaptureRules.ViewStateBuilder builder = CaptureRules.builder();
            builder.mask = false;
            defaultState = builder.build();
        }


        /**
         * resultState, handed to the walker by state(), carries whether the resolver masks
         * editable or textual content.
         */
        public BasicSensitiveViewVisitor(MaskingPolicy detectionSettings, MaskResolver context, boolean strictMode) {
            this.context = context;
            this.detectionSettings = detectionSettings;

            // synchronized, as the collected views may be read from another thread
            sensitiveViews = Collections.synchronizedSet(new HashSet<>());

            this.strictMode = strictMode;
            viewInfo = new MaskViewProperty();

            boolean maskTextual = context.maskEditable || context.maskTextual;
            resultState = new ViewTraverser.TraversalState(maskTextual, false);
        }

        @Override
        public final ViewTraverser.VisitResult visit(int depth, Object p, String selector, String matchedSelector) {
            View view = (View) p;
            MaskViewProperty info = viewInfo;
            logger.log('d', "view=%s", "");
            // A view that is not displayed is skipped together with its whole subtree.
            if (!ViewUtils.isDisplayed(view)) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            }

            ViewTraverser.VisitResult result = ViewTraverser.VisitResult.Continue;
            MaskResolver context = this.context;
            if (context != null) {
                CaptureRules state;
                try {

                    // info is one MaskViewProperty reused for every view. It is filled here and
                    // resolved, then reset in the finally block even if resolve throws, so no
                    // field carries over to the next view.
                    info.hash = view.hashCode();

                    CharSequence description = view.getContentDescription();
                    info.contentDescription = description == null ? null : description.toString();
                    info.viewIndex = ViewUtils.getViewKey(view);
                    info.selector = selector;

                    info.className = view.getClass().getSimpleName();

                    // getTooltipText exists only from API 26.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        CharSequence tooltipText = view.getTooltipText();
                        info.valueText = ViewUtils.toStringOrNull(tooltipText);
                    }

                    if (view.getBackground() instanceof BitmapDrawable) {
                        Set<String> tags = info.tags;
                        if (tags != null) {
                            tags.add("hasBackgroundBitmapDrawable");
                        }
                    }

                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        CharSequence hint = textView.getHint();
                        info.titleText = ViewUtils.toStringOrNull(hint);

                        // the text of an EditText is not collected
                        if (!(view instanceof EditText)) {
                            CharSequence text = textView.getText();
                            info.labelText = ViewUtils.toStringOrNull(text);
                        }

                        // The input type's name is stored in hintText.
                        int inputType = textView.getInputType();
                        info.hintText = ViewUtils.getInputTypeName(inputType);
                    }


                    state = context.resolve(info, view.getClass());
                } finally {
                    info.reset();
                }


                // An ignored view is not collected, yet its children are still walked. Because it
                // is not recorded in parentStates, they fall back to their own rules or
                // defaultState.
                if (state.ignored) {
                    // ignored view.
                    return result;
                } else if (state.isMasked())  // the view should be masked.
                {
                    // A masked view is collected and recorded so its descendants can inherit the
                    // same rules.
                    sensitiveViews.add(ViewSnapshot.fromView
                            (view, state, strictMode, detectionSettings.isIncludeVisibleBoundsFallback()));
                    parentStates.put(view, state);
                    return result;
                } else  // try to infer mask state from parent view
                {
                    ViewParent viewParent = view.getParent();
                    View parentView = viewParent instanceof View ? (View) viewParent : null;
                    CaptureRules parentViewState = parentView != null ? parentStates.get(parentView) : null;
                    // Otherwise the parent's recorded rules are borrowed; for example, a plain
                    // label inside a masked container inherits the container's masked state.
                    state = parentViewState == null ? defaultState : parentViewState;
                }
                // A view that inherits nothing gets defaultState and is collected only if that
                // state is ignored or masked.
                if (state.ignored || state.isMasked()) {
                    sensitiveViews.add(ViewSnapshot.fromView
                            (view, state, strictMode, detectionSettings.isIncludeVisibleBoundsFallback()));
                    parentStates.put(view, state);
                }
            }

            return result;
        }

        @Override
        public final ViewTraverser.TraversalState state() {
            return resultState;
        }

        @Override
        public final SelectorSettings settings() {
            return null;
        }
    }


    /**
     * The visitor behind both collect methods. It adds the wrapper skip, pager handling, deferred
     * rules, the cache and the covering-view check.
     */
    public static final class SensitiveViewVisitor extends ViewTraverser.TextVisitor {

        public static final CaptureRules defaultState;
        public final MaskResolver context;
        /**
         * Every collected view, masked or not, plus the views restored from the cache at
         * construction.
         */
        public final Set<ViewSnapshot> sensitiveViews;
        public final boolean strictMode;
        /**
         * Only the views whose final rules mask them; collectSensitive returns these.
         */
        public final Set<ViewSnapshot> sensitiveEntries;
        public final MaskViewProperty viewInfo;
        public final EventReporter reporter;
        public final ViewTraverser.TraversalState resultState;
        public final boolean ratioCheckEnabled;
        public final double minAreaRatio;

        /**
         * The cache map this visitor reads and updates, keyed by View.hashCode; it may be null.
         */
        public final Map<Integer, Pair<WeakReference<View>, CaptureRules>> pendingViews;

        public final MaskingPolicy detectionSettings;


        public HashMap<View, CaptureRules> parentStates;

        static {
            CaptureRules.ViewStateBuilder builder = CaptureRules.builder();
            builder.mask = false;
            defaultState = builder.build();
        }


        public SensitiveViewVisitor(MaskingPolicy detectionSettings, MaskResolver context, Map<Integer,
                Pair<WeakReference<View>, CaptureRules>> pendingViews, boolean strictMode, EventReporter reporter) {
            this.reporter = reporter;
            parentStates = new HashMap<>();
            this.context = context;
            this.detectionSettings = detectionSettings;
            sensitiveViews = Collections.synchronizedSet(new HashSet<>());
            sensitiveEntries = Collections.synchronizedSet(new HashSet<>());
            this.pendingViews = pendingViews;

            // init viewInfo
            this.strictMode = strictMode;
            viewInfo = new MaskViewProperty();

            // The resolver's maskAnalytics flag turns on the covering-view check, and its
            // sampleRate is the minimum share of the screen a covering view must fill, for example
            // 0.5 for half.
            ratioCheckEnabled = context.maskAnalytics;
            minAreaRatio = context.sampleRate;

            boolean maskTextual = context.maskEditable || context.maskTextual;
            // With a cache map, views from earlier walks that are still alive and visible are
            // re-added before the walk starts; a null map contributes nothing.
            HashSet<ViewSnapshot> viewsFromPreviousCycle = !(pendingViews != null) ? new HashSet<ViewSnapshot>() : finalizeExistingViews(pendingViews);
            if (!viewsFromPreviousCycle.isEmpty())
                sensitiveViews.addAll(viewsFromPreviousCycle);


            resultState = new ViewTraverser.TraversalState(maskTextual
                    ,false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final ViewTraverser.VisitResult visit(int depth, Object p, String selector, String matchedSelector) {
            View view = (View) p;
            MaskViewProperty info = viewInfo;
            logger.log('d', "view=%s", "");
            if (!ViewUtils.isDisplayed(view)) {
                return ViewTraverser.VisitResult.IgnoreChildren;
            }

            // A SensitiveViewWrapper and its whole subtree are skipped. Only a redacted
            // description of its first child is reported, with non-empty text or content
            // description shown as ***.
            if (view instanceof SensitiveViewWrapper) {
                View child = ((SensitiveViewWrapper) view).getChildAt(0);
                StringBuilder msg = new StringBuilder("Ignored child in SensitiveViewDetector : ");
                String message;
                if (child == null) {
                    message = "NULL";
                } else {
                    String childText = "";
                    if (child instanceof TextView) {
                        CharSequence text = ((TextView) child).getText();
                        if (text != null) {
                            childText = text.length() == 0 ? "" : "***";
                        }
                    }
                    message = String.format(Locale.US, "[Class %s; ID %s; text %s; hashId %d; contentDesc %s]",
                            child.getClass().getSimpleName(),
                            ViewUtils.getViewName(child),
                            childText, child.hashCode(), TextUtils.isEmpty(child.getContentDescription()) ? "" : "***");
                }
                reporter.report("SensitiveViewWrapper", msg.append(message).toString());
                return ViewTraverser.VisitResult.IgnoreChildren;
            }

            if (ratioCheckEnabled) {
                Set<ViewSnapshot> sensitiveViews = this.sensitiveViews;
                Map<Integer, Pair<WeakReference<View>, CaptureRules>> pendingViews = this.pendingViews;
                if (screenArea != -1) {

                    // With nothing collected yet, there is nothing a covering view could hide.
                    if (!sensitiveViews.isEmpty()) {
                        Rect bounds = ViewUtils.getBounds(view);
                        float currentViewArea = bounds.width() * bounds.height();
                        // Worked example: a 1080 by 1200 view on a 1080 by 2400 screen gives 0.5,
                        // which passes when minAreaRatio is 0.5. The view's own alpha must also be
                        // exactly 1.
                        if ((currentViewArea / screenArea) >= minAreaRatio && (view.getAlpha() == 1.0F)) {
                            boolean isOpaque = false;
                            Drawable background = view.getBackground();

                            if (background == null) {
                                logger.log('d', "current Drawable is NULL ");
                            } else if (background.getAlpha() == 255) {
                                isOpaque = true;
                            }

                            if (!isOpaque) {
                                logger.log('d', "current view view=%s background is transparent or not set!", "");
                            }
                            boolean coversSensitiveViews = isOpaque;
                            // An ImageView without an opaque background can still cover the views
                            // beneath it. Its drawable must be fully opaque, and its intrinsic
                            // size must be either unknown (-1 by -1) or at least the ratio of the
                            // screen area.
                            if (!isOpaque && (view instanceof ImageView)) {
                                Drawable drawable = ((ImageView) view).getDrawable();
                                boolean isValid = false;
                                if (drawable == null) {
                                    logger.log('d', "current Drawable is NULL ");
                                } else
                                    // check if has no transparency
                                    if (drawable.getAlpha() == 255) {
                                        drawable.getBounds();
                                        int intrinsicWidth = drawable.getIntrinsicWidth();
                                        int intrinsicHeight = drawable.getIntrinsicHeight();
                                        if ((intrinsicWidth == -1 && intrinsicHeight == -1) || ((float) (intrinsicWidth * intrinsicHeight) / screenArea) >= minAreaRatio)
                                            isValid = true;
                                        if (!isValid) {
                                            logger.log('d', "Current ImageView: %s contains resource smaller than valid ratio ", "");
                                        }
                                    }
                                coversSensitiveViews = isValid;
                            }
                            // sensitive views lying inside this covering view are dropped and reported
                            if (coversSensitiveViews) {
                                // Collected views whose bounds lie wholly inside this view are
                                // removed from sensitiveViews and from the cache. Partly
                                // overlapping ones stay, and sensitiveEntries is not touched.
                                ArrayList<Rect> overlappedSensitiveRects = new ArrayList<Rect>();
                                for (Iterator<ViewSnapshot> iter = sensitiveViews.iterator(); iter.hasNext(); ) {
                                    ViewSnapshot sensitiveView = iter.next();
                                    Rect sensitiveViewRect = sensitiveView.bounds;
                                    if ((bounds.contains(sensitiveViewRect))) {
                                        overlappedSensitiveRects.add(sensitiveViewRect);
                                        if (pendingViews != null) {
                                            pendingViews.remove(sensitiveView.viewHash);
                                        }
                                        iter.remove();
                                    }
                                }
                                if (!com.google.firebase.b.i(pendingViews)) {
                                    // Cached views are checked as well, using their current
                                    // bounds; entries whose view is gone are skipped.
                                    for (Iterator<Map.Entry<Integer, Pair<WeakReference<View>, CaptureRules>>> iter = pendingViews.entrySet().iterator(); iter.hasNext(); ) {
                                        Map.Entry<Integer, Pair<WeakReference<View>, CaptureRules>> entry = iter.next();

                                        if (entry.getValue().first != null && entry.getValue().first.get() != null) {
                                            Rect sensitiveViewRect = ViewUtils.getBounds(entry.getValue().first.get());
                                            if ((bounds.contains(sensitiveViewRect))) {
                                                overlappedSensitiveRects.add(sensitiveViewRect);
                                                iter.remove();
                                            }
                                        }
                                    }
                                }

                                JSONArray rectsJson = new JSONArray();
                                for (Rect rect : overlappedSensitiveRects) {
                                    rectsJson.put(JsonUtils.toJson(rect));
                                }
                                // The removed rects are reported as one JSON array, even when it
                                // is empty.
                                reporter.report("overlapped_sensitive_rects", rectsJson);
                            }
                        }
                    }
                }
            }
            ViewTraverser.VisitResult result = ViewTraverser.VisitResult.Continue;

            MaskResolver context = this.context;
            if (context != null) {
                CaptureRules state = null;
                try {
                    Object tagObject = view.getTag();
                    info.hash = view.hashCode();

                    CharSequence description = view.getContentDescription();
                    info.contentDescription = description == null ? null : description.toString();
                    info.viewIndex = ViewUtils.getViewKey(view);
                    info.selector = selector;

                    info.className = view.getClass().getSimpleName();
                    info.tag = tagObject != null ? tagObject.toString() : null;

                    if (view.getBackground() instanceof BitmapDrawable) {
                        Set<String> tags = info.tags;
                        if (tags != null) {
                            tags.add("hasBackgroundBitmapDrawable");
                        }
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        CharSequence tooltipText = view.getTooltipText();
                        info.valueText = ViewUtils.toStringOrNull(tooltipText);
                    }


                    // a ViewPager with a custom page transformer may need masking while it scrolls
                    if (ViewUtils.helper.enabled && view instanceof ViewGroup && PagerReflection.viewPagerClass.isInstance(view)) {
                        // The pager check runs only when the reflection helper is enabled and the
                        // ViewPager class was found.
                        state = getPagerRules(view);
                    }

                    if (view instanceof TextView) {
                        // Rules from the text fields replace any pager result, and the generic
                        // resolve below runs only when neither branch set state.
                        state = getTextRules(view);
                    }

                    if (state == null) {
                        state = context.resolve(info, view.getClass());
                    }
                } finally {
                    info.reset();
                }

                // Ignored ends the whole branch here, whereas BasicSensitiveViewVisitor still
                // walks the children.
                if (state.ignored)  // the view is marked as ignored, we can finish scanning the branch.
                {
                    return ViewTraverser.VisitResult.IgnoreChildren;
                }

                if (!state.resolved) {
                    CaptureRules parentViewState;
                    // no rule for the view, try to infer mask state from parent view.
                    ViewParent viewParent = view.getParent();
                    View parentView = viewParent instanceof View ? (View) viewParent : null;
                    parentViewState = parentView != null ? parentStates.get(parentView) : null;
                    // A view with no resolved rule takes the rules recorded for its parent, or
                    // defaultState if the parent was not recorded.
                    state = parentViewState == null ? defaultState : parentViewState;
                } else if (state.deferred) {
                    // the view is marked as 'deferred' ( the state of the view depends on parent state. )
                    ViewParent viewParent = view.getParent();
                    View parentView = viewParent instanceof View ? (View) viewParent : null;
                    CaptureRules parentViewState = parentView != null ? parentStates.get(parentView) : null;
                    // Without recorded parent rules, a deferred view keeps its own resolved rules.
                    if (parentViewState != null)
                        state = parentViewState;
                }


                if (state.resolved) {

                    boolean masked = state.isMasked();
                    // Breaking out of collect skips collection only; the rules are still recorded
                    // for the children below.
                    collect:
                    {
                        // a masked view is only collected when it is visible and, as a text view, holds text
                        if (masked) {
                            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
                            // An empty text view or a hidden masked view leaves nothing to mask; a
                            // masked view of another kind, such as an image, is collected whole.
                            if ((view instanceof TextView && TextUtils.isEmpty(text))
                                    || !state.isMasked() || !ViewUtils.isVisibleInTree(view)) {
                                break collect;
                            }
                        }
                        // A resolved unmasked view is collected too, but only into sensitiveViews.
                        sensitiveViews.add(ViewSnapshot.fromView(view, state, strictMode, detectionSettings.isIncludeVisibleBoundsFallback()));
                        if (state.isMasked()){
                            // textField - sensitive entries.
                            ViewSnapshot entry = ViewSnapshot.fromView(view,state,strictMode, detectionSettings.isIncludeVisibleBoundsFallback());
                            sensitiveEntries.add(entry);
                        }
                        if (pendingViews != null) {
                            // The view is cached with a weak reference so a later walk can restore
                            // it; a view with the same hash overwrites the entry.
                            pendingViews.put(view.hashCode(), new Pair<>(new WeakReference<View>(view), state));
                        }
                    }
                    parentStates.put(view, state);
                    // A resolved unmasked view ends its branch, so its children are not visited.
                    if (!masked) {
                        return ViewTraverser.VisitResult.IgnoreChildren;
                    }
                } else if (pendingViews != null) {
                    // A view left without resolved rules is dropped from the cache, so it is not
                    // restored next time.
                    pendingViews.remove(view.hashCode());
                }
            }

            return result;
        }

        /**
         * Fills viewInfo's text fields, then resolves. It runs inside visit's try block, so the
         * finally there resets these fields.
         */
        public final CaptureRules getTextRules(View view) {
            TextView textView = (TextView) view;
            CharSequence hint = textView.getHint();
            MaskViewProperty info = viewInfo;

            info.titleText = ViewUtils.toStringOrNull(hint);

            // the text of an EditText is not collected
            if (!(view instanceof EditText)) {
                CharSequence text = textView.getText();
                info.labelText = ViewUtils.toStringOrNull(text);
            }

            int inputType = textView.getInputType();
            info.hintText = ViewUtils.getInputTypeName(inputType);

            Class<? extends View> viewClass = view.getClass();
            return context.resolve(info, viewClass);
        }

        /**
         * Asks the resolver with the current viewInfo first. Only when that result is neither
         * resolved nor ignored does it read the pager's transformer through reflection.
         */
        public final CaptureRules getPagerRules(View view) {
            CaptureRules state;
            Class<? extends View> viewClass = view.getClass();
            state = context.resolve(viewInfo, viewClass);
            if (state.resolved || state.ignored) {
                return state;
            }

            final PagerReflection pagerReflection = ViewUtils.helper;
            final Field pageTransformerField = pagerReflection.pageTransformerField;
            Logger pagerLogger = PagerReflection.LOG;
            // lock serves as a sentinel meaning no transformer could be read.
            Object noopTransformer = pagerReflection.lock;

            Object o;
            // A successful read breaks out with the field's value; a missing field or a failed
            // read falls through to the sentinel.
            lookup:
            {
                if (pageTransformerField != null) {
                    try {
                        o = pageTransformerField.get(view);
                        break lookup;
                    } catch (IllegalAccessException exception) {
                        pagerLogger.logException('e', "IllegalAccessException getting ViewPager PageTransformer", exception);
                    } catch (IllegalArgumentException exception) {
                        pagerLogger.logException('e', "IllegalArgumentException getting ViewPager PageTransformer", exception);
                    }
                }
                pagerLogger.log('e', "No ViewPager to fetch PageTransformer, returning Noop");
                o = noopTransformer;
            }

            // A null transformer keeps the resolver's state. The sentinel leads straight to
            // masking. A real transformer leads to masking unless the scroll state reads 0.
            if (o != null) {
                if (o != noopTransformer) {
                    // default to transition state:
                    Integer scrollState = -1;
                    Field scrollStateField = pagerReflection.scrollStateField;
                    if (scrollStateField != null) {
                        try {
                            scrollState = scrollStateField.getInt(view);
                        } catch (IllegalAccessException exception) {
                            pagerLogger.logException('e', "IllegalAccessException getting ViewPager scroll state", exception);
                        } catch (IllegalArgumentException exception) {
                            pagerLogger.logException('e', "IllegalArgumentException getting ViewPager scroll state", exception);
                        }
                    } else {
                        pagerLogger.log('e', "No ViewPager scrollState available retuning unknown state");
                    }

                    // idle state
                    if (scrollState == 0) {
                        return state;
                    }
                }

                // In Transition, updating the current mask state.
                reporter.report("ViewPager", "Masking ViewPager, due to custom transformer in transition state");
                // New rules with mask set replace the resolver's result for this pager.
                CaptureRules.ViewStateBuilder builder = CaptureRules.builder();
                builder.mask = true;
                state = builder.build();
            }
            return state;
        }


        /**
         * Builds snapshots from cache entries with their stored rules, for views that are still
         * alive and visible. Entries whose view was garbage-collected are removed; live views that
         * are not visible stay cached but are not added.
         */
        private HashSet<ViewSnapshot> finalizeExistingViews(Map<Integer, Pair<WeakReference<View>, CaptureRules>> pending) {
            HashSet<ViewSnapshot> set = new HashSet<ViewSnapshot>();
            for (Iterator<Map.Entry<Integer, Pair<WeakReference<View>, CaptureRules>>> iterator = pending.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, Pair<WeakReference<View>, CaptureRules>> entry = iterator.next();

                View value = entry.getValue().first.get();

                if (value != null) {
                    if (ViewUtils.isVisibleInTree(value)) {
                        ViewSnapshot snapShot = ViewSnapshot.fromView(value, entry.getValue().second, strictMode, detectionSettings.isIncludeVisibleBoundsFallback());
                        set.add(snapShot);
                    }
                } else
                    // GC collected this view.
                {
                    iterator.remove();
                }
            }
            return set;
        }

        @Override
        public final ViewTraverser.TraversalState state() {
            return resultState;
        }

        @Override
        public final SelectorSettings settings() {
            return null;
        }
    }
}
