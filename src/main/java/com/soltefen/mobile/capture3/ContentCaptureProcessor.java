/*
 * Captures on-screen text and per-element masking details for an event by walking its view tree.
 * process uses the event's gesture or screen type to decide whether the configured capture level
 * allows text capture, and refreshes the event's screen rules when the screen has changed. It then
 * runs one MaskingVisitor over the anchor view and over each plugin root view through
 * collectFromView, which copies the visitor's results into the EventInfo. applyConfiguration sets
 * the capture level and length limits that later process calls read.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.ScreenInfo.ScreenInfoData;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.MaskingInfo;
import com.soltefen.mobile.event2.PluginViewData;
import com.soltefen.mobile.event2.PluginViewRegistry;
import com.soltefen.mobile.event2.TextInfo;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackListener.WindowType;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.D.ViewTraversal.DepthFirstWalker;
import com.soltefen.mobile.D.ViewTraverser;
import com.soltefen.mobile.D.ViewTraverser.TextVisitor;
import com.soltefen.mobile.D.ViewTraverser.TraversalState;
import com.soltefen.mobile.D.ViewTraverser.VisitResult;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Acts both as an event processor and as a QueryRule; the mutable fields below keep their defaults
 * until applyConfiguration runs.
 */
public final class ContentCaptureProcessor extends BaseProcessor implements QueryRule
{
    // Capture level an event needs before its content is captured, by screen event type and by gesture
    public static final HashMap TYPE_PRIORITIES;
    public static final HashMap GESTURE_PRIORITIES;
    public final ScreenInfo screenStateProvider;
    public final MaskingPolicy captureSettings;
    public final ViewStackManager contentCaptureSettings;
    public final SensitiveViewDetector viewAnalyzer;
    /**
     * Stays null until applyConfiguration runs; it is handed to every MaskingVisitor and returned
     * from its settings().
     */
    public SelectorSettings captureFilter;
    /**
     * Compared against the required level looked up for each event; applyConfiguration only
     * assigns 1 to 4, and 2 is the default.
     */
    public Integer captureLevel = 2;
    /**
     * Longest single text, in characters, a visitor will record; longer texts are dropped whole
     * rather than truncated.
     */
    public int maxElementLength = 1000;
    /**
     * Total characters one visitor may record across all the views it walks before it stops the
     * traversal.
     */
    public int maxViewLength = 10000;
    public final ViewTraverser<View> viewTraverser;
    public final FeatureCapabilities featureConfig;
    
    /**
     * Dependencies are fetched from the resolver by key and cast, so a key that resolves to
     * another type fails here with ClassCastException.
     */
    public ContentCaptureProcessor(final SensitiveViewDetector sensitiveViewDetector, final DepthFirstWalker depthFirstWalker, final ValueResolver valueResolver) {
        this.viewTraverser = depthFirstWalker;
        this.featureConfig = (FeatureCapabilities) valueResolver.resolve(12);
        this.screenStateProvider = (ScreenInfo) valueResolver.resolve(28);
        this.captureSettings = (MaskingPolicy) valueResolver.resolve(7);
        this.contentCaptureSettings = (ViewStackManager) valueResolver.resolve(2);
        this.viewAnalyzer = sensitiveViewDetector;
    }
    
    /**
     * Walks the view with the given visitor, then adds the visitor's collected text set to the
     * event as tags and, when element collection is on, appends its element records to the event's
     * rects.
     */
    public final void collectFromView(final MaskingVisitor maskingVisitor, final EventInfo eventInfo, final View view) {
        this.viewTraverser.walk(view, maskingVisitor);
        final LinkedHashSet maskedTexts;
        eventInfo.addTags(maskedTexts = maskingVisitor.maskedTexts);
        if (maskingVisitor.maskElements) {
            final ArrayList maskedElements = maskingVisitor.maskedElements;
            if (!com.google.firebase.b.m(maskedElements)) {
                final List rects = eventInfo.rects;
                if (rects == null) {
                    // rects is created only when needed, on the first append.
                    eventInfo.rects = new ArrayList<>();
                }
                final List rects2 = eventInfo.rects;
                rects2.addAll(maskedElements);
            }
        }
        if (!com.google.firebase.b.m(maskedTexts)) {
            eventInfo.skipped = true;
        }
    }
    
    @Override
    public final HandleResult process(final EventInfo eventInfo, final EventType eventType) {
        // Work is skipped entirely when neither content capture nor masking info is enabled, or
        // when the event's layout level is 5; the result is Processed on every path.
        final boolean contentCaptureEnabled = this.featureConfig.isEnabled(CaptureFeature.contentCapture);
        final HandleResult handleResult = HandleResult.Processed;
        if ((!contentCaptureEnabled && !this.featureConfig.isEnabled(CaptureFeature.maskingInfo)) || eventInfo.layoutInfo.level == 5) {
            return handleResult;
        }
        final View anchorView = eventInfo.anchorView;
        final PluginViewRegistry pluginViews = eventInfo.getHelper();
        final ArrayList pluginViewRoots = new ArrayList();
        for (final PluginViewData pluginViewData : (ArrayList<PluginViewData>) pluginViews.viewDataList) {
            final View rootView = pluginViewData.synthViewRootView;
            if (rootView != null) {
                pluginViewRoots.add(rootView);
            }
        }
        Integer priority;
        // A gesture source listed in GESTURE_PRIORITIES takes precedence over the event type, so a
        // Tap inside a Fragment event needs level 3, not 2.
        if (eventInfo.eventSource != null && ContentCaptureProcessor.GESTURE_PRIORITIES.containsKey(eventInfo.eventSource)) {
            priority = (Integer)ContentCaptureProcessor.GESTURE_PRIORITIES.get(eventInfo.eventSource);
        }
        else {
            priority = (ContentCaptureProcessor.TYPE_PRIORITIES.containsKey(eventType) ? ((Integer)ContentCaptureProcessor.TYPE_PRIORITIES.get(eventType)) : null);
        }
        // Unlisted events need level 5, above anything applyConfiguration assigns, so with
        // config-set levels they never get text captured.
        final Integer requiredLevel = (priority == null) ? 5 : priority;
        final int captureLevel = this.captureLevel;
        final int intValue = requiredLevel;
        // Example: captureOn "segments" gives level 2; a Fragment event needs 2 and captures text,
        // while a Swipe needs 4 and does not, though masking info can still be collected.
        final boolean captureContent = captureLevel >= intValue && this.featureConfig.isEnabled(CaptureFeature.contentCapture);
        final boolean enabled = this.featureConfig.isEnabled(CaptureFeature.maskingInfo);
        // Without an anchor view nothing is walked and the event is returned unchanged.
        if (anchorView != null && (captureContent || enabled)) {
            final ScreenInfoData screenInfo = this.screenStateProvider.getCurrent();
            // When the current screen differs from the one the event was built for, its rule set
            // is rebuilt so later per-view lookups use the new screen's rules.
            if (!eventInfo.mode.equals(screenInfo)) {
                eventInfo.mode = screenInfo;
                eventInfo.layoutInfo = this.captureSettings.buildScreenRules(screenInfo);
            }
            final DisplayMetrics displayMetrics = DeviceInfoCollector.getDisplayMetrics(anchorView.getContext());
            // Full-display rectangle in pixels, used by the visitor to decide whether a view is on
            // screen.
            final Rect rect = new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            // Sensitive views come from the detector's cache only when the event has no clip rects
            // yet and is not marked valid.
            if (com.google.firebase.b.m(eventInfo.clipRects) && !eventInfo.valid) {
                final MaskResolver layoutInfo = eventInfo.layoutInfo;
                final ViewStackManager contentCaptureSettings = this.contentCaptureSettings;
                final WindowType currentState = contentCaptureSettings.getCurrentState();
                // Dialogs, popups and floating windows count as overlay windows for the
                // sensitive-view lookup.
                final boolean isOverlayWindow = currentState == WindowType.Dialog || currentState == WindowType.Popup || currentState == WindowType.FloatingWindow;
                final HookTarget topElement = contentCaptureSettings.peekTopElement();
                SensitiveViewDetector.addTo(eventInfo, this.viewAnalyzer.collectCachedSensitive(layoutInfo, anchorView, isOverlayWindow, topElement.hashCode()));
            }
            // One visitor serves the anchor view and every plugin root, so the text budget and
            // deduplicating set span all of them.
            final MaskingVisitor maskingVisitor = new MaskingVisitor(rect, captureContent, enabled, eventInfo, this.captureFilter, this.maxElementLength, this.maxViewLength);
            this.collectFromView(maskingVisitor, eventInfo, anchorView);
            // Plugin roots are walked after the anchor view, so their text only uses budget the
            // anchor view left.
            if (!com.google.firebase.b.m(pluginViewRoots)) {
                final Iterator<View> iterator = pluginViewRoots.iterator();
                while (iterator.hasNext()) {
                    this.collectFromView(maskingVisitor, eventInfo, iterator.next());
                }
            }
        }
        return handleResult;
    }
    
    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }
    
    @Override
    public final void applyConfiguration(final Configuration configuration2) {
        // Maps captureOn to a level: screens 1, segments 2, gestures 3, motionGestures 4. Any
        // other value, including null, falls back to 2 because equalsIgnoreCase returns false for
        // it.
        final Configuration section = configuration2.getNode("contentCapture");
        final String captureOn = (String) section.getValue("gestures", "captureOn");
        int captureLevel;
        if ("screens".equalsIgnoreCase(captureOn)) {
            captureLevel = 1;
        }
        else if ("segments".equalsIgnoreCase(captureOn)) {
            captureLevel = 2;
        }
        else if ("gestures".equalsIgnoreCase(captureOn)) {
            captureLevel = 3;
        }
        else if ("motionGestures".equalsIgnoreCase(captureOn)) {
            captureLevel = 4;
        }
        else {
            captureLevel = 2;
        }
        this.captureLevel = captureLevel;
        // The numeric defaults passed here match the field initialisers, so an absent key leaves
        // the limits at 10000 and 1000.
        this.maxViewLength = (int) section.getValue(10000, "maxViewLength");
        this.maxElementLength = (int) section.getValue(1000, "maxElementLength");
        // The selector filter is built from the whole configuration, not just the contentCapture
        // node.
        this.captureFilter = SelectorSettings.fromConfig(configuration2);
    }
    static {
        // Levels line up with captureOn: screen-level events (Activity, Dialog, StartScreenName)
        // need 1, Fragment 2, Key, Tap and LongPress 3, Swipe and Scroll 4, so a higher level
        // captures on more kinds of event.
        final HashMap hashMap = (HashMap)(TYPE_PRIORITIES = new HashMap(4));
        final EventType activity = EventType.Activity;
        final Integer value = 1;
        hashMap.put(activity, value);
        ContentCaptureProcessor.TYPE_PRIORITIES.put(EventType.Dialog, value);
        ContentCaptureProcessor.TYPE_PRIORITIES.put(EventType.Fragment, 2);
        ContentCaptureProcessor.TYPE_PRIORITIES.put(EventType.StartScreenName, value);
        ContentCaptureProcessor.TYPE_PRIORITIES.put(EventType.Key, 3);
        final HashMap hashMap2 = (HashMap)(GESTURE_PRIORITIES = new HashMap(4));
        final ActionType tap = ActionType.Tap;
        final Integer value2 = 3;
        hashMap2.put(tap, value2);
        ContentCaptureProcessor.GESTURE_PRIORITIES.put(ActionType.LongPress, value2);
        final HashMap gesture_PRIORITIES = ContentCaptureProcessor.GESTURE_PRIORITIES;
        final Integer value3 = 4;
        gesture_PRIORITIES.put(ActionType.Swipe, value3);
        ContentCaptureProcessor.GESTURE_PRIORITIES.put(ActionType.Scroll, value3);
    }
    
    /**
     * Visits each view once per walk, building element records for masking and collecting text
     * within the per-text and total length budgets.
     */
    public static final class MaskingVisitor extends TextVisitor
    {
        public final Rect bounds;
        public final EventInfo captureRequest;
        public final LinkedHashSet maskedTexts;
        public final ArrayList maskedElements;
        public final int maxTextLength;
        public final int maxTextChars;
        public final SelectorSettings filter;
        /**
         * Running total of recorded text characters, checked against maxTextChars before each
         * addition.
         */
        public int textLength;
        public final TraversalState traversalOptions;
        public final boolean maskText;
        public final boolean maskElements;
        
        public MaskingVisitor(final Rect bounds, final boolean maskText, final boolean maskElements, final EventInfo captureRequest, final SelectorSettings filter, final int maxTextLength, final int maxTextChars) {
            this.maskedTexts = new LinkedHashSet();
            this.maskedElements = new ArrayList();
            this.textLength = 0;
            this.bounds = bounds;
            this.captureRequest = captureRequest;
            this.filter = filter;
            this.maxTextLength = maxTextLength;
            this.maxTextChars = maxTextChars;
            this.traversalOptions = new TraversalState(maskElements, false);
            this.maskText = maskText;
            this.maskElements = maskElements;
        }
        
        @Override
        public final VisitResult visit(final int depth, final Object node, final String selector, final String viewId) {
            final View view = (View)node;
            final VisitResult continueResult = VisitResult.Continue;
            final VisitResult skipChildren = VisitResult.IgnoreChildren;
            boolean capturable = true;
            VisitResult ignoreChildren;
            // Views that are not displayed are pruned without any record being made.
            if (!ViewUtils.isDisplayed(view)) {
                ignoreChildren = VisitResult.IgnoreChildren;
            }
            else {
                boolean visible = false;
                checkVisible: {
                    // A non-null view is treated as possibly visible unless it is not shown, not
                    // VISIBLE and not attached to a window.
                    if (view == null || (!view.isShown() && view.getVisibility() != 0 && !view.isAttachedToWindow())) {
                        visible = false;
                    }
                    else {
                        // Rect.intersect replaces bounds with the overlap when it returns true, so
                        // the view's own rectangle is not kept.
                        final Rect bounds = ViewUtils.getBounds(view);
                        final boolean intersect = bounds.intersect(this.bounds);
                        final Rect bounds2 = this.bounds;
                        if (!intersect) {
                            visible = false;
                            if (!bounds2.contains(bounds)) {
                                break checkVisible;
                            }
                        }
                        visible = true;
                    }
                }
                // Element records are made for visible text, image, web and seek-bar views even if
                // the capture rules below then mask or exclude them.
                if (this.maskElements && (view instanceof TextView || view instanceof ImageView || view instanceof WebView || view instanceof AbsSeekBar) && visible) {
                    final ArrayList maskedElements = this.maskedElements;
                    final MaskingInfo maskingInfo = new MaskingInfo();
                    maskingInfo.id = ViewUtils.getViewName(view);
                    maskingInfo.selector = selector;
                    maskingInfo.viewId = viewId;
                    maskingInfo.accLabel = ViewUtils.toStringOrNull(view.getContentDescription());
                    // getTooltipText exists only from API 26, so older devices leave hint unset.
                    if (Build.VERSION.SDK_INT >= 26) {
                        maskingInfo.hint = ViewUtils.toStringOrNull(view.getTooltipText());
                    }
                    maskingInfo.className = view.getClass().getSimpleName();
                    maskingInfo.rect = ViewUtils.getVisibleBounds(view);
                    if (view instanceof TextView) {
                        final TextView textView = (TextView)view;
                        maskingInfo.placeholder = ViewUtils.toStringOrNull(textView.getHint());
                        maskingInfo.inputType = ViewUtils.getInputTypeName(textView.getInputType());
                        // EditText content is not copied into the record; only its hint and input
                        // type are.
                        if (!(view instanceof EditText)) {
                            maskingInfo.text = ViewUtils.toStringOrNull(textView.getText());
                        }
                    }
                    maskedElements.add(maskingInfo);
                }
                // Per-view rules come from the event's current screen rules, refreshed in process
                // when the screen changes.
                final CaptureRules resolveForView = this.captureRequest.layoutInfo.resolveForView(view, selector, true);
                if (!visible || resolveForView.excluded || resolveForView.isMasked() || ViewUtils.isInsideAny(view, this.captureRequest.clipRects)) {
                    capturable = false;
                }
                ignoreChildren = (capturable ? continueResult : skipChildren);
                if (capturable) {
                    if (view instanceof TextView) {
                        final CharSequence text = ((TextView) view).getText();
                        if (this.maskText) {
                            // Text is recorded only when non-empty, within maxTextLength, within
                            // the remaining budget and new to the set. Example: with 9,800 used
                            // and a 10,000 budget, a 300-character text is skipped and the walk
                            // continues, while a 200-character text is recorded and brings the
                            // total to 10,000.
                            if (!TextUtils.isEmpty(text) && text.length() <= this.maxTextLength && this.textLength + text.length() <= this.maxTextChars && this.maskedTexts.add(new TextInfo(text.toString(), null, null, null, null, null))) {
                                this.textLength += text.length();
                            }
                            // Stop the whole traversal once the total text budget is used up
                            if (this.textLength >= this.maxTextChars) {
                                ignoreChildren = VisitResult.Stop;
                            }
                        }
                    }
                }
            }
            return ignoreChildren;
        }
        
        @Override
        public final TraversalState state() {
            return this.traversalOptions;
        }
        
        @Override
        public final SelectorSettings settings() {
            return this.filter;
        }
    }
}
