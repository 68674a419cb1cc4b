/*
 * Works out which on-screen view a touch event refers to and attaches that view and its attributes
 * to the event. process picks a root view, asks buildTargetFinder for a visitor that suits the
 * gesture type, and walks the hierarchy with it. Both visitors write their current best candidate
 * into the shared LastEventState, and process reads it back and resets it through view(). When a
 * plugin engine is enabled, a second walk over a plugin root view can replace the first result. A
 * WebView result is then checked against the screen's masking rules and may cause the event to be
 * discarded in hybrid mode.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltefen.mobile.GestureDetails;
import com.soltefen.mobile.GestureSample;
import com.soltefen.mobile.HybridSettings;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.D.ViewTraverser;
import com.soltefen.mobile.D.ViewTraverser.ViewVisitor;
import com.soltefen.mobile.D.ViewTraverser.VisitResult;
import com.soltefen.mobile.D.ViewTraversal.ReverseWalker;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.PluginViewData;
import com.soltefen.mobile.event2.PluginViewRegistry;
import com.soltefen.mobile.external.plugins.ViewInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.TaskException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.tags.TagProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * {@link BaseProcessor} implementation resolving the view targeted by a touch event and attaching it to the event.
 */
public final class ViewTargetFinder extends BaseProcessor implements QueryRule {

    public static final Logger LOG = LoggerFactory.getLogger(ViewTargetFinder.class);

    public static final String CLASS_NAME = ViewTargetFinder.class.getSimpleName();
    /**
     * Depth limit used by findTextualView. Views reached at depth 5 are still tested for being a
     * TextView, but their children are not visited.
     */
    private static final int APP_INVISIBLE_VIEW_DEPTH = 4;

    /**
     * Distance limit, in pixels, for matching a lone child view near a tap; it is compared
     * squared. applyConfiguration replaces the default of 100.
     */
    public int pixelRadius = 100;
    public final MaskingPolicy maskRules;
    public final ScreenInfo screenInfoSource;
    public final HybridSettings hybridSettings;
    public final ViewTraverser<View> viewVisitor;
    public final TagProvider viewTags;
    /**
     * When true, a tap on an interactive group records the first visible TextView found below it
     * instead of the group itself.
     */
    public boolean searchTextualValueOnClick;
    public final PluginRectProvider composeHelper;
    /**
     * Shared by both inner visitors during a walk. process must call view() after every walk,
     * because record only overwrites and keeps counting depth until view() resets it.
     */
    public final LastEventState lastEvent = new LastEventState();
    public final com.soltefen.mobile.util.SdkUtils layoutFilter;

    /**
     * The screen information source and the masking policy are taken from the resolver, and
     * composeHelper is built from the same resolver.
     */
    public ViewTargetFinder(ValueResolver valueResolver,
                            HybridSettings hybridSettings,
                            ReverseWalker viewVisitor,
                            TagProvider viewTagMatcher) {
        super();
        this.hybridSettings = hybridSettings;
        this.viewVisitor = viewVisitor;
        this.viewTags = viewTagMatcher;
        layoutFilter = new com.soltefen.mobile.util.SdkUtils();

        screenInfoSource = (ScreenInfo) valueResolver.resolve(28);
        maskRules = (MaskingPolicy) valueResolver.resolve(7);
        composeHelper = new PluginRectProvider(valueResolver);
    }

    /**
     * Resolves the view targeted by a touch event and stores it on the event.
     *
     * @param event         of type {@link EventInfo}, required to be non null for processing.
     * @param triggerMethod of event supplied for customized treatment of the method.
     * @return {@link HandleResult#Discard} for a sensitive WebView in hybrid mode, else {@link HandleResult#Processed}.
     * @throws TaskException in case no target view was found for the event.
     */
    @Override
    public final HandleResult process(EventInfo event, EventType triggerMethod) throws TaskException {
        // Non-touch events return Processed at once and leave event.view unset.
        final HandleResult result = HandleResult.Processed;
        if (EventType.Touch != triggerMethod) {
            LOG.log('d', "Event does not have view skipping");
            return result;
        }
        View target = event.anchorView;
        PluginViewRegistry pvRegistry = event.getHelper();

        // For an attached event whose registry type is 1, the walk starts from the synthetic root
        // of the "F-Plugin_Activity" entry when one exists. Otherwise anchorView stays the root.
        if (event.attached && pvRegistry.registeredType == 1) {
            View synthRootView = null;
            PluginViewData pluginViewData = pvRegistry.findByType("F-Plugin_Activity");
            if (pluginViewData != null) {
                synthRootView = pluginViewData.synthViewRootView;
                if (synthRootView == null) {
                    // leaving target as it is, and display a log
                    PluginViewRegistry.logger.log('e', "No SynthView found with the stated type!");
                }
            }
            if (synthRootView != null) {
                target = synthRootView;
            }
        }

        // buildTargetFinder returns null for gesture types it does not handle, and that null is
        // passed to walk unchanged.
        final ViewVisitor visitor = buildTargetFinder(target, event, false);
        viewVisitor.walk(target, visitor);
        // view() hands back the last recorded candidate and clears the state. With no candidate
        // the event fails before event.view is set.
        Pair<View, Map<String, Object>> targetInfo = lastEvent.view();
        View resultView = targetInfo.first;
        if (resultView == null) {
            throw new TaskException("No view associated with last event: " + event);
        }

        // Plugin path: find the registry entry whose plugin tree is keyed by the result view's
        // hashCode, and use its synthetic root for a second, finer walk.
        if (composeHelper.hasPlugin() && composeHelper.pluginEngine.isEnabled()) {
            int viewHash = resultView.hashCode();
            PluginViewRegistry pluginViewRegistry = event.getHelper();
            // We check if there's a Plugin tree Map already registered for the current view.
            PluginViewData pluginViewData = null;
            for (PluginViewData entry : (ArrayList<PluginViewData>) pluginViewRegistry.viewDataList) {
                if (entry.mappedPluginViewData.containsKey(viewHash)) {
                    pluginViewData = entry;
                    break;
                }
            }
            View pluginSynthRootView = null;
            if( null != pluginViewData ){
                pluginSynthRootView = pluginViewData.synthViewRootView;
            }
            if( null == pluginSynthRootView ){
                // No C-Synth view found, constructing a new instance
                boolean scrolledEvent = event.scrolled;
                // No stored root, so a new entry is built from the engine: its extras for a
                // scrolled event, otherwise its attributes.
                ViewInfo viewInfo = composeHelper.pluginEngine;

                // when scrolledEvent mapTree saved is extra, otherwise attributes
                Map mapTree;
                if (scrolledEvent) {
                    Rect aBounds = ViewUtils.getBounds(resultView);
                    new Point(aBounds.left, aBounds.top);
                    mapTree = viewInfo.getExtras();
                } else {
                    mapTree = viewInfo.getAttributes();
                }

                PluginViewData newPluginViewData = compareToRebuiltSynthView(resultView, pluginViewRegistry, mapTree);
                if (newPluginViewData != null) {
                    pluginSynthRootView = newPluginViewData.synthViewRootView;
                }
            }

            // The second walk runs with inJpTree true, so an unscrolled tap or long press may use
            // its end coordinates. Only a non-null view from this walk replaces resultView.
            if( null != pluginSynthRootView ){
                viewVisitor.walk(pluginSynthRootView, buildTargetFinder(pluginSynthRootView, event, true));
                // The attributes of the second traversal replace the ones of the first one.
                targetInfo = lastEvent.view();
                if( null != targetInfo.first ){
                    resultView = targetInfo.first;
                }
            }else {
                // Reached when no synthetic root was stored and none could be built.
                throw new TaskException("pluginSynthRootView of type C-Plugin returned as NULL with last event: "+event);
            }
        }
        // The attributes are the map written by LastEventState.record: event, viewSet, depth and
        // viewClass.
        event.view = resultView;
        event.addAttributes(targetInfo.second);

        if (visitor instanceof PointTargetFinder) {
            WeakReference<View> scrollContainer = ((PointTargetFinder) visitor).scrollContainer;
        }

        // If we have a webview we check whether it should be discarded.
        if (resultView instanceof WebView) {
            // The screen rules on the event are rebuilt only when the current screen differs from
            // the one already stored on the event.
            ScreenInfo.ScreenInfoData screenInfoData = screenInfoSource.getCurrent();
            if (!event.mode.equals(screenInfoData)) {
                event.mode = screenInfoData;
                event.layoutInfo = maskRules.buildScreenRules(screenInfoData);
            }
            // If hybrid mode is on and the webview is sensitive then leave it to JS tracking else
            // leave native side to track.
            if (hybridSettings.enabled && event.layoutInfo.resolveForView(resultView, null, false).sensitive) {
                // A sensitive WebView is left to JavaScript-side tracking, so the native event is
                // dropped.
                LOG.log('d', "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", event, triggerMethod);
                return HandleResult.Discard;
            } else {
                LOG.log('d', "View is unmasked, handling it from native side as well as hybrid");
                // With hybrid enabled, a second attribute under the same key also reports how many
                // webviews are tracked.
                event.addAttribute("HYBRID_WEB_VIEW_NATIVE_RECORD",
                        "Recording hybrid webview as webview at screen " + event.mode + " is set as unmask");
                if (hybridSettings.enabled) {
                    event.addAttribute("HYBRID_WEB_VIEW_NATIVE_RECORD",
                            String.format("Hybrid replay enabled but webview at screen %s isn't tracked. " +
                                            "currently tracked webview count is %d",
                                    event.mode, Integer.valueOf(hybridSettings.trackedWebViews.size())));
                }
            }
        }

        return result;
    }

    /**
     * Builds a "C-Plugin_Activity" entry that maps resultView's hashCode to mapTree and holds the
     * engine's root view, then registers it. Each failure is logged and returns null: the mapTree
     * check, a null root view, or a refused registration.
     */
    private PluginViewData compareToRebuiltSynthView( View resultView,
                                                      PluginViewRegistry pluginViewRegistry,
                                                      Map mapTree ){
        if (com.google.firebase.b.i(mapTree)) {
            PluginViewRegistry.logger.log('e', "Failed building PluginViewData, mapTree of C-Plugin returned null or empty");
            return null;
        }
        View newPluginSynthRootView = composeHelper.pluginEngine.getRootView();
        if( null == newPluginSynthRootView ){
            PluginViewRegistry.logger.log('e', "Failed building PluginViewData, C-SynthView returned null");
            return null;
        }
        PluginViewData newPluginViewData = new PluginViewData();
        newPluginViewData.viewDataType = "C-Plugin_Activity";
        // Keyed by hashCode so the lookup loop in process finds this entry on later events for the
        // same view.
        newPluginViewData.putPluginTree(resultView.hashCode(), mapTree);
        newPluginViewData.synthViewRootView = newPluginSynthRootView;
        if (!pluginViewRegistry.registerViewData(newPluginViewData)) {
            PluginViewRegistry.logger.log('e', "Adding %s failed!", newPluginViewData);
            return null;
        }
        return newPluginViewData;
    }

    /**
     * Returns the configuration keys required for processing.
     *
     * @return case sensitive key paths.
     */
    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    /**
     * Picks the visitor for the gesture. end is true only in the plugin walk of an unscrolled
     * event. Example: a tap whose requestInfo goes from (10,20) to (12,25) starts at (12,25) in
     * that walk and at (10,20) otherwise. Tap, LongPress and the zooms get a PointTargetFinder;
     * Swipe and Scroll get a SwipeTargetFinder whose end is the start point taken from
     * event.stats. Other types get null.
     */
    public final ViewVisitor buildTargetFinder(View view, EventInfo event, boolean inJpTree) {
        ViewVisitor target = null;
        float x = 0.f;
        float y = 0.f;
        ActionType touchType = event.eventSource;
        boolean end = inJpTree && !event.scrolled;
        PointF start = getTouchPoint(touchType, event.requestInfo, end);
        PointF endPoint = getTouchPoint(touchType, event.stats, end);
        switch (touchType) {
            case Tap:
            case LongPress:
            case ZoomIn:
            case ZoomOut:
                x = start.x;
                y = start.y;
                target = new PointTargetFinder(x, y, view, pixelRadius, searchTextualValueOnClick);
                break;

            case Swipe:
            case Scroll:
                x = start.x;
                y = start.y;
                float eX = endPoint.x;
                float eY = endPoint.y;
                target = new SwipeTargetFinder(x, y, eX, eY);
                break;

            default:
                break;
        }
        return target;
    }

    @Override
    public final void applyConfiguration(Configuration config) {
        // Both settings fall back to their defaults, a radius of 100 and textual search off, when
        // the keys are absent.
        pixelRadius = config.getNumber("pixelRadiusSettingConfig", 100).intValue();
        searchTextualValueOnClick = (Boolean) config.getValue(Boolean.FALSE, "searchTextualValueOnClick");
    }

    /**
     * Null samples give (0,0). The end point is used only when end is set, the gesture is a Tap or
     * LongPress, and it actually moved; in every other case the start point is returned. For
     * example, start (5,5) with end (5,5) returns (5,5). The sample must be a GestureCoordinates,
     * or the cast throws ClassCastException.
     */
    public static PointF getTouchPoint(ActionType touchType, GestureSample stats, boolean end) {
        if (stats == null) {
            return new PointF(0.f, 0.f);
        }
        if (end &&(( ActionType.Tap == touchType || ActionType.LongPress == touchType ))) {
            GestureDetails.GestureCoordinates coordinates = (GestureDetails.GestureCoordinates)stats;
            if (coordinates.startX != coordinates.endX || coordinates.startY != coordinates.endY) {
                return new PointF(coordinates.endX, coordinates.endY);
            }
        }
        GestureDetails.GestureCoordinates coordinates = (GestureDetails.GestureCoordinates)stats;
        return new PointF(coordinates.startX, coordinates.startY);
    }

    @Override
    public final String toString() {
        return CLASS_NAME;
    }


    /**
     * Holds the latest candidate only; each record replaces the one before. depth counts the
     * records made since the last view(), so three records in one walk give the final one depth 3.
     */
    public static final class LastEventState {

        public int depth = 0;
        public View view;
        public HashMap<String, Object> data;

        /**
         * Calls getClass on view, so a null view throws NullPointerException.
         */
        public final void record(View view, String event, String viewSet) {
            this.view = view;
            int depth = ++this.depth;
            HashMap<String, Object> map = new HashMap<>();
            map.put("event", event);
            map.put("viewSet", viewSet);
            map.put("depth", depth);
            map.put("viewClass", view.getClass().getSimpleName());
            this.data = map;
        }

        // Returns the recorded view with its attributes and clears the state.
        Pair<View, Map<String, Object>> view() {
            // Reads everything before resetting, so the returned pair keeps the values while the
            // state starts empty for the next walk.
            View targetView = view;
            Map<String, Object> data = this.data;
            depth = 0;
            view = null;
            this.data = null;
            return new Pair<>(targetView, data);
        }

    }

    /**
     * Finds the view under a single point. bounds belongs to the walk's root container and serves
     * as the reference size for isLargerThanHalf.
     */
    public final class PointTargetFinder extends ViewVisitor {

        public WeakReference<View> scrollContainer;
        public final float x;
        public final float y;
        public final Rect bounds;
        public final int pixelRadius;
        public final boolean searchTextual;

        public PointTargetFinder(float px, float py, View container, int pixelRadius, boolean visitTextual) {
            x = px;
            y = py;
            bounds = ViewUtils.getBounds(container);
            this.pixelRadius = pixelRadius;
            this.searchTextual = visitTextual;
        }

        /**
         * True when r2 is more than half of r1 in both height and width, using integer halves. For
         * an r1 height of 100, an r2 height of 51 passes and 50 fails.
         */
        public static boolean isLargerThanHalf(Rect r1, Rect r2) {
            return  (r1.bottom - r1.top) / 2 < (r2.bottom - r2.top) &&
                    (r1.right - r1.left) / 2 < (r2.right - r2.left);
        }

        /**
         * Views that are not VISIBLE, or that do not contain the point truncated to int, have
         * their whole subtree skipped. Among containing groups the checks run in order: tag,
         * WebView, interactive, plugin engine, single child.
         */
        @Override
        public final VisitResult visit(View view) {
            if (view == null) {
                return VisitResult.Stop;
            }
            boolean isVisible = view.getVisibility() == View.VISIBLE;
            Rect bounds1 = ViewUtils.getBounds(view);
            if (!isVisible || !bounds1.contains((int) x, (int) y)) {
                // The current view doesn't contain the click when visible, ignoring the tree
                return VisitResult.IgnoreChildren;
            }

            // Remember the first scrollable container containing the click
            if (scrollContainer == null && view instanceof ViewGroup) {
                // Only the first matching group visited is kept, because of the null check.
                ViewGroup parent = (ViewGroup) view;
                if (parent instanceof ScrollView ||
                        ViewUtils.isAdapterGroup(parent) ||
                        ViewUtils.hasTypeCode(5, parent)) {
                    scrollContainer = new WeakReference<>(view);
                }
            }
            // register a new target if the view is found with a tag.
            if (viewTags.hasTag(view)) {
                lastEvent.record(view, "coordinateView", "viewTag");
                return VisitResult.Stop;
            }

            if (view instanceof ViewGroup) {

                ViewGroup viewGroup = (ViewGroup) view;
                if (viewGroup instanceof WebView) {
                    lastEvent.record(viewGroup, "coordinateView", "viewWebView");
                    return VisitResult.Stop;
                }

                // An interactive group returns Continue, so deeper views can still replace the
                // recorded target. A group with type code 6 ends the walk instead.
                if (ViewUtils.isInteractive(viewGroup)) {
                    View textualSiblingView = null;
                    if (searchTextual) {
                        View childView = null;
                        int childCount = viewGroup.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            // Children are searched in index order, and the first subtree that
                            // yields a TextView wins.
                            childView = findTextualView(viewGroup.getChildAt(i), 0);
                            if (childView != null) {
                                break;
                            }
                        }
                        if (childView != null) {
                            LOG.log('s', "Textual value found: %s", "");
                            textualSiblingView = childView;
                        } else {
                            LOG.log('s', "Textual value NOT found in view: %s", "");
                        }
                    }

                    if (textualSiblingView != null) {
                        lastEvent.record(textualSiblingView, "coordinateView", "setTextualSiblingView");
                        return VisitResult.Continue;
                    }
                    lastEvent.record(view, "coordinateView", "viewFunctional");
                    if (ViewUtils.hasTypeCode(6, view)) {
                        return VisitResult.Stop;
                    } else {
                        return VisitResult.Continue;
                    }
                }

                // With a plugin engine enabled, any other group containing the point is recorded
                // and the single-child check below is skipped.
                if (composeHelper.hasPlugin() && composeHelper.pluginEngine.isEnabled()) {
                    // case for Jetpack Compose
                    lastEvent.record(viewGroup, "coordinateView", "jetpackComposeView");
                    return VisitResult.Continue;
                }

                // Applies only to a group with exactly one child that is not itself a group.
                if (viewGroup.getChildCount() > 0 && viewGroup.getChildCount() == 1 && !(viewGroup.getChildAt(0) instanceof ViewGroup)) {
                    View childView = viewGroup.getChildAt(0);
                    View intersectingView = null;
                    if (childView.getVisibility() == View.VISIBLE) {
                        // Take the single child if its nearest point to the click lies within the pixel radius
                        Rect childBounds = ViewUtils.getBounds(childView);
                        // Clamps the point to the child's rectangle to get its nearest point.
                        // Example: point (300,50) with child bounds left 0, right 200, top 0,
                        // bottom 100 gives (200,50), so vx=-100, vy=0 and 10000 <= 100*100 passes.
                        final float nearestX = x < childBounds.left ? childBounds.left : (x > childBounds.right ? childBounds.right : x);
                        final float nearestY = y < childBounds.top ? childBounds.top : (y > childBounds.bottom ? childBounds.bottom : y);
                        final float vx = nearestX - x, vy = nearestY - y;
                        if (vx * vx + vy * vy <= pixelRadius * pixelRadius) {
                            intersectingView = childView;
                        }
                    }
                    LOG.log('d', "current View: %s contain single none ViewGroup childView: %s attempting to fetch if intersects with the click coordinates", "", "");
                    if (intersectingView != null) {
                        LOG.log('d', "childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.", "");
                        lastEvent.record(intersectingView, "coordinateView", "childViewIntersects");
                    }
                }

                // go deeper in the view hierarchy.
                return VisitResult.Continue;
            }

            // a leaf view replaces an existing target only if it is a small TextView.
            if (lastEvent.view == null || (!isLargerThanHalf(bounds, bounds1) && view instanceof TextView)) {
                // A leaf is recorded when nothing is recorded yet, or when it is a TextView that
                // is not more than half the container in both dimensions. The walk continues only
                // if the leaf just recorded is more than half the container.
                lastEvent.record(view, "coordinateView", "tapViewSet");
                if (isLargerThanHalf(bounds, bounds1)) {
                    return VisitResult.Continue;
                }
            }

            // Any leaf containing the point ends the walk, except the large first leaf case above.
            return VisitResult.Stop;
        }

        // depth first traversal of a given view looking for a visible TextView
        public static View findTextualView(View view, int depth) {
            // A view that is not visible in the tree cuts off its whole subtree. The TextView test
            // runs before the depth test.
            if (!ViewUtils.isVisibleInTree(view)) {
                return null;
            }
            if (view instanceof TextView) {
                LOG.log('d', "Textual View found on depth: %s", depth);
                return view;
            }
            if (depth > APP_INVISIBLE_VIEW_DEPTH) {
                LOG.log('d', "Searching for sibling Textual View reached max depth limit: %s on View: %s", depth, view);
                return null;
            }
            LOG.log('d', "No textual sibling on depth: %s", depth);

            // Raised once, so all children of this view share the next depth.
            depth++;
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
                    View retVal = findTextualView(viewGroup.getChildAt(i), depth);
                    if (retVal != null) {
                        return retVal;
                    }
                }
            }

            // Reached both for non-group views below the limit and for groups where no child
            // subtree yields a TextView.
            LOG.log('d', "Current View on depth: %s Not a ViewGroup returning NULL", depth);
            return null;
        }
    }

    /**
     * Searching for the focused view for a Swipe or Scroll action, starting from the view containing
     * the start coordinates of the gesture.
     */
    public final class SwipeTargetFinder extends ViewVisitor {
        /**
         * Only views that contain the start point are considered. The end point is checked only
         * for the leaf fallback.
         */
        public final float startX;
        public final float startY;
        public final float endX;
        public final float endY;

        public SwipeTargetFinder(float x1, float y1, float x2, float y2) {
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;
        }

        /**
         * Subtrees that are not displayed, or that do not contain the start point, are skipped. A
         * WebView ends the walk; other matches are recorded and the walk continues, so deeper
         * views can replace them.
         */
        @Override
        public final VisitResult visit(final View view) {
            if (view == null) {
                return VisitResult.Stop;
            }
            if (!ViewUtils.isDisplayed(view)) {
                return VisitResult.IgnoreChildren;
            }
            Rect rect = ViewUtils.getBounds(view);
            if (rect.contains((int) startX, (int) startY)) {

                if (view instanceof WebView) {
                    lastEvent.record(view, "scrollableView", "viewWebView");
                    return VisitResult.Stop;
                }

                boolean isViewGroup = view instanceof ViewGroup;
                // Any view group other than a plain FrameLayout, LinearLayout or RelativeLayout is taken as target.
                if (isViewGroup) {
                    // The check compares exact classes, so subclasses of these three layouts are
                    // still taken as targets.
                    if (FrameLayout.class != view.getClass() &&
                            LinearLayout.class != view.getClass() &&
                            RelativeLayout.class != view.getClass()) {
                        lastEvent.record(view, "scrollableView", "uniqueViewGroup");
                        return VisitResult.Continue;
                    }
                }

                // Plain layouts and leaves whose class name contains "android." are passed
                // through. Such a leaf is recorded only if nothing is recorded yet and it also
                // contains the end point. A view whose class name lacks that text is always
                // recorded.
                if (view.getClass().getName().contains("android.")) {
                    // only a leaf view also containing the end point is recorded, if no target was assigned before
                    if (lastEvent.view == null && !isViewGroup &&
                            rect.contains((int) endX, (int) endY)) {
                        lastEvent.record(view, "scrollableView", "nonScrollableView");
                    }
                    return VisitResult.Continue;
                }
                lastEvent.record(view, "scrollableView", "uniqueViewGroup");
                return VisitResult.Continue;
            }

            // Views that do not contain the start point have their children skipped.
            return VisitResult.IgnoreChildren;
        }

    }
}
