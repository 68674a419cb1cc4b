/*
 * Builds the ViewInfo for Touch, View and alert Dialog events and stores it in event.frame,
 * returning Discard when none could be built. For touches and views, buildViewInfo first refreshes
 * the event's screen and mask rules through attachAnalyticsInfo, then walks the view's ancestors
 * with SelectorVisitor to get selector, fallback and class paths, and resolves capture rules that
 * decide masking, hidden flags and touch offsets. For dialogs, DialogViewVisitor collects the
 * title and message texts by screen position, and may retry on a plugin's synthetic root. When no
 * text is found, a stop filter decides whether the dialog is kept or rejected with a
 * TaskException.
 */
package com.soltefen.mobile.capture3;

import android.app.Dialog;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.EventReporter;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.D.ViewInfo;
import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.D.ViewTraverser;
import com.soltefen.mobile.D.ViewTraverser.TextVisitor;
import com.soltefen.mobile.D.ViewTraverser.TraversalState;
import com.soltefen.mobile.D.ViewTraverser.ViewVisitor;
import com.soltefen.mobile.D.ViewTraverser.VisitResult;
import com.soltefen.mobile.agent.ServiceConfig;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.PluginViewData;
import com.soltefen.mobile.event2.PluginViewRegistry;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskViewProperty;
import com.soltefen.mobile.masking.MaskingManager;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackListener;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.view.ViewDescriptor;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.tags.TagProvider;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Responsible for scan Current Activity's Views hierarchy and creates ViewInfo object that
 * eventually goes to the event.
 */
public final class ViewInfoProvider extends BaseProcessor {
    public static final String TAG = ViewInfoProvider.class.getSimpleName();
    public static final Logger LOG = LoggerFactory.getLogger(ViewInfoProvider.class);
    /**
     * Walks the view upward through its parents for SelectorVisitor in buildViewInfo.
     */
    public final ViewTraverser<View> viewTraverser;
    /**
     * Depth-first walker used for dialog text collection and for the stop filter over dialog
     * views.
     */
    public final ViewTraverser<View> dialogTraverser;
    public final MaskingPolicy maskingPolicy;
    public final ScreenInfo screenTracker;
    public final TagProvider viewTagStore;
    public final EventReporter eventReporter;
    public final SensitiveViewDetector sensitiveViewDetector;
    public final ViewStackManager activityTracker;
    /**
     * Read from "sensitiveDataHardeningAnalytics" with a default of false; when true, every
     * ViewInfo built by buildViewInfo is marked masked.
     */
    public final boolean sensitiveDataHardening;
    public final boolean includeParentDescriptions;
    /**
     * Enables the second text scan over a plugin's synthetic dialog root when the real dialog
     * yields neither title nor message.
     */
    public final boolean hardenDialogText;

    public ViewInfoProvider(ValueResolver resolver,
                            ViewTraversal.ParentWalker viewTraverser,
                            ViewTraversal.DepthFirstWalker dialogTraverser,
                            SensitiveViewDetector detector,
                            boolean includeParentDescriptions,
                            boolean hardenDialogText) {
        maskingPolicy = (MaskingPolicy) resolver.resolve(7);
        this.viewTraverser = viewTraverser;
        this.dialogTraverser = dialogTraverser;
        // The resolver is stored in the inherited field here; buildViewInfo passes it to each
        // SelectorVisitor.
        super.resolver = resolver;
        viewTagStore = (TagProvider) resolver.resolve(16);
        eventReporter = (EventReporter) resolver.resolve(31);
        ServiceConfig configProvider = (ServiceConfig) resolver.resolve(3);
        sensitiveDataHardening = (Boolean) configProvider.getConfigValueOrDefault(Boolean.FALSE, "sensitiveDataHardeningAnalytics");
        screenTracker = (ScreenInfo) resolver.resolve(28);
        activityTracker = (ViewStackManager) resolver.resolve(2);
        sensitiveViewDetector = detector;
        this.includeParentDescriptions = includeParentDescriptions;
        this.hardenDialogText = hardenDialogText;
    }

    // Returns the content description of the nearest ancestor that has one, looking at most four levels up.
    public static CharSequence getAncestorDescription(View view, int level) {
        ViewParent parent = view.getParent();
        CharSequence desc;
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            // At level 3 no further recursion happens, so the fourth ancestor's description is
            // returned even when it is empty; a parent that is not a ViewGroup yields null.
            if (TextUtils.isEmpty(group.getContentDescription()) && level < 3) {
                desc = getAncestorDescription(group, level + 1);
            } else {
                desc = group.getContentDescription();
            }
        } else {
            desc = null;
        }
        return desc;
    }

    /**
     * Returns Discard when a Touch or View event has no view or no ViewInfo could be built,
     * returns Processed for triggers with no case without touching event.frame, and throws when an
     * alert dialog has no text and the stop filter never stops.
     */
    @Override
    public final HandleResult process(EventInfo event, EventType triggerType) throws TaskException {
        ViewInfo viewInfo = null;

        switch (triggerType) {
            case Touch:
                if (null == event.view) {
                    break;
                }

                // Passing true enables the first-pass selector that starts at the nearest
                // interactive view, and lets a masked view's rule rewrite the touch offset.
                viewInfo = buildViewInfo(event.view, event, true);
                break;

            case View:
                if (null == event.view) {
                    break;
                }

                // View events get a single full-chain selector pass and never have their offset
                // changed.
                viewInfo = buildViewInfo(event.view, event, false);
                break;

            case Dialog:
                if (event.eventSource != ActionType.Alert) {
                    // only alert dialogs are handled
                    break;
                }

                // Must run before event.layoutInfo is read below, because it may replace the
                // layout rules when the current screen has changed.
                attachAnalyticsInfo(event);

                // Extract title and message
                MaskResolver maskRule = event.layoutInfo;
                DialogViewVisitor dialogViewVisitor = new DialogViewVisitor(maskRule);
                final View dialogHostView = event.anchorView;

                // A plugin may register a synthetic root view for the dialog, used as a fallback source of text.
                View synthPluginRootView = null;
                PluginViewRegistry pluginViewRegister = event.getHelper();
                if (null != pluginViewRegister && pluginViewRegister.registeredType == 2) {
                    PluginViewData synthViewItem = pluginViewRegister.findByType("C-Plugin_Dialog");
                    if (null != synthViewItem) {
                        synthPluginRootView = synthViewItem.synthViewRootView;
                        if (null == synthPluginRootView) {
                            PluginViewRegistry.logger.log('e', "No SynthView found with the stated type!", new Object[0]);
                        }
                    }
                }
                final View dialogView = event.anchorView;
                final ViewTraverser<View> traverser = dialogTraverser;
                // The walk fills the visitor, and prepare promotes the topmost text to title when
                // no DialogTitle view was found; getMessage then returns the remaining text only
                // if exactly one entry is left. Example: texts at y=100 "Delete?" and y=200
                // "Cannot be undone" give title "Delete?" and message "Cannot be undone", while
                // three texts leave two after the title, so the message is null.
                traverser.walk(dialogView, dialogViewVisitor);
                dialogViewVisitor.prepare();
                String title = TextUtils.isEmpty(dialogViewVisitor.title) ? null : dialogViewVisitor.title.toString();
                String desc = dialogViewVisitor.getMessage();
                // When neither title nor message was found, scan the plugin's synthetic view as well.
                Pair<String, String> userData = new Pair<>(title, desc);
                // The same visitor is reused, so whatever title and texts remain from the first
                // walk carry into this second walk over the synthetic root.
                if (hardenDialogText && title == null && desc == null && synthPluginRootView != null) {
                    traverser.walk(synthPluginRootView, dialogViewVisitor);
                    dialogViewVisitor.prepare();
                    String titleSynth = TextUtils.isEmpty(dialogViewVisitor.title) ? null : dialogViewVisitor.title.toString();
                    String descSynth = dialogViewVisitor.getMessage();
                    if (!TextUtils.isEmpty(titleSynth) || !TextUtils.isEmpty(descSynth)) {
                        // accept the result even if only one of the values was found
                        userData = new Pair<>(titleSynth, descSynth);
                    }
                }

                final Pair<String, String> dialogTextPair = userData;
                title = dialogTextPair.first;
                desc = dialogTextPair.second;
                final ViewInfo.Builder viewBuilder = new ViewInfo.Builder();
                // The host view is walked first and the synthetic root only if that walk did not
                // stop; if neither stops, a DISCARD_EVENT report is sent and the exception leaves
                // event.frame unset.
                if (null == desc && title == null) {
                    // without text the dialog is kept only if the filter stops at one of its views
                    final ViewTraversal.StopAtViewFilter filter = new ViewTraversal.StopAtViewFilter(new com.payu.socketverification.util.a());
                    traverser.walk(dialogHostView, filter);
                    if (!filter.stopped && synthPluginRootView != null) {
                        traverser.walk(synthPluginRootView, filter);
                    }
                    if (!filter.stopped) {
                        if (eventReporter != null) {
                            eventReporter.report("DISCARD_EVENT", "Discard dialog event [screen: " + event.mode + "] as dialog does not contain title or message");
                        }
                        LOG.log('e', "Could not extract title or message for alert dialog, no underlying ui components found");
                        throw new TaskException("Dialog with no title or message");
                    }
                }

                // The descriptor tag comes from the synthetic root, not from the dialog views.
                if (synthPluginRootView instanceof ViewDescriptor) {
                    viewBuilder.descriptorTag = ((ViewDescriptor) synthPluginRootView).getTag();
                }

                // The class is always Dialog regardless of the views walked, with title as text
                // and message as description, either of which may be null.
                viewBuilder.viewClass = Dialog.class;

                String descFix = desc;
                String titleFix = title;
                viewBuilder.text = titleFix;
                viewBuilder.desc = descFix;
                viewInfo = viewBuilder.build();
                break;

            default:
                LOG.log('d', "ViewInfo should not be created for trigger methods %s", triggerType);
                return HandleResult.Processed;
        }

        if (viewInfo == null) {
            // no view info could be built for this trigger
            return HandleResult.Discard;
        }
        event.frame = viewInfo;
        return HandleResult.Processed;
    }

    public final ViewInfo buildViewInfo(View view, EventInfo event, boolean isFirstPassSelector) {
        String selectorPath;
        String classPath;
        String fallbackSelectorPath;


        // A null result makes process return Discard.
        if (null == view) {
            viewNotFound();
            return null;
        }

        // Refreshes event.layoutInfo before the SelectorVisitor and the rule lookups below read
        // it.
        attachAnalyticsInfo(event);

        final ViewInfo.Builder viewBuilder = new ViewInfo.Builder();
        CharSequence desc = view.getContentDescription();

        // Ancestor descriptions are used only when the view's own description is empty and the
        // option is on.
        if (TextUtils.isEmpty(desc) && includeParentDescriptions) {
            desc = getAncestorDescription(view, 0);
        }

        CharSequence text = null;
        CharSequence hint = null;

        final String viewName = ViewUtils.getViewName(view);
        final SelectorVisitor firstPassSelectorVisitor = new SelectorVisitor(isFirstPassSelector, event.layoutInfo, resolver);
        viewTraverser.walk(view, firstPassSelectorVisitor);

        selectorPath = firstPassSelectorVisitor.selectorBuilder.buildPath();
        // fallbackBuilder exists only on the first pass and is never cleared at an interactive
        // ancestor, so it keeps the full ancestor chain; this path, not the selector, is used for
        // the rule lookup below.
        fallbackSelectorPath = (firstPassSelectorVisitor.fallbackBuilder != null) ?
                firstPassSelectorVisitor.fallbackBuilder.buildPath() :
                firstPassSelectorVisitor.selectorBuilder.buildPath();

        classPath = firstPassSelectorVisitor.classBuilder.buildPath();
        boolean isSensitive = firstPassSelectorVisitor.sensitiveFound;
        // The first pass produced no selector: traverse again without resetting at interactive ancestors.
        if (isFirstPassSelector && TextUtils.isEmpty(selectorPath)) {
            final SelectorVisitor secondPassSelectorVisitor = new SelectorVisitor(false, event.layoutInfo, resolver);
            viewTraverser.walk(view, secondPassSelectorVisitor);
            selectorPath = secondPassSelectorVisitor.selectorBuilder.buildPath();
            fallbackSelectorPath = (secondPassSelectorVisitor.fallbackBuilder != null) ?
                    secondPassSelectorVisitor.fallbackBuilder.buildPath() :
                    secondPassSelectorVisitor.selectorBuilder.buildPath();
            classPath = secondPassSelectorVisitor.classBuilder.buildPath();
            isSensitive = secondPassSelectorVisitor.sensitiveFound;
        }

        final MaskResolver layoutInfo = event.layoutInfo;
        // Either a null pair or a pair without rules makes this method return null, which process
        // turns into Discard.
        Pair<WeakReference<View>, CaptureRules> injections = maskingPolicy.resolveViewRule(view,
                layoutInfo, fallbackSelectorPath);

        CaptureRules visibilityFlags = injections != null ? injections.second : null;

        if (visibilityFlags == null) {
            viewNotFound();
            return null;
        }
        // For masked views on the first pass, the touch point is replaced according to the touch mode.
        final boolean imaskButtonsGoal = visibilityFlags.masked;
        // targetPoint is the view held in the rule pair, which is only weakly referenced; if it
        // has been collected the offset becomes (-2, -2).
        if (isFirstPassSelector && imaskButtonsGoal) {
            View targetPoint = injections.first.get();
            if (null == targetPoint) {
                LOG.log('d', "bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s", visibilityFlags, targetPoint);
                event.offset = new Point(-2, -2);
            } else {
                // Example for CENTER: a view at screen (100, 300) sized 200x50 gives offset (200,
                // 325). A touchMode other than these two leaves event.offset unchanged.
                switch (visibilityFlags.touchMode) {
                    case CENTER:
                        final int[] corner = new int[2];
                        targetPoint.getLocationOnScreen(corner);
                        // report the touch at the center of the masked view
                        event.offset = new Point(corner[0] + targetPoint.getWidth() / 2, corner[1] + targetPoint.getHeight() / 2);
                        break;
                    case COVER:
                        event.offset = EventInfo.INVALID_POINT;
                        break;
                }
            }
        }
        // discard holds for views that are neither masked nor inside one of the event's clip rects
        boolean discard = !(imaskButtonsGoal || ViewUtils.isInsideAny(view, event.clipRects));
        // sensitiveFound is set when any view visited by the selector pass has maskTextual rules;
        // together with a forced rule it discards the view even if it is masked or inside a clip
        // rect.
        if (isSensitive && visibilityFlags.forced) {
            // Ignore this view
            discard = true;
        }
        // see if the view's content adheres to the data rules.
        final boolean dataMasked = visibilityFlags.isSensitive();

        viewBuilder.viewClass = view.getClass();
        viewBuilder.desc = desc;
        viewBuilder.viewHash = view.hashCode();
        viewBuilder.tag = viewTagStore != null ? viewTagStore.getTag(view) : null;
        viewBuilder.id = viewName;
        viewBuilder.selector = selectorPath;
        viewBuilder.viewId = classPath;
        viewBuilder.bounds = ViewUtils.getVisibleBounds(view);
        // Both the rule's sensitive flag and the global hardening option set masked; neither is
        // cleared later.
        viewBuilder.masked = visibilityFlags.sensitive || sensitiveDataHardening;

        if (view instanceof ViewDescriptor) {
            viewBuilder.descriptorTag = ((ViewDescriptor) view).getTag();
        }

        if (view instanceof TextView) {
            LOG.log('d', "View is a TextView");
            final TextView textView = (TextView) view;
            text = textView.getText();
            hint = textView.getHint();
            int inputType = textView.getInputType();

            // password inputs are always flagged
            if (discard && (InputType.TYPE_TEXT_VARIATION_PASSWORD == (inputType & InputType
                    .TYPE_TEXT_VARIATION_PASSWORD) || InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD == (inputType & InputType
                    .TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))) {
                discard = false;
            }
            viewBuilder.text = text;
            viewBuilder.hint = hint;
        }

        if (view instanceof ProgressBar) {
            // A failure here is logged and leaves progress unset rather than failing the whole
            // ViewInfo.
            try {
                viewBuilder.progress = ((ProgressBar) view).getProgress();
            } catch (Exception x) {
                LOG.logException('e', "Exception when trying to extract progress from progress bar %s", x, view);
            }
        }

        // Masked data takes precedence: the view is marked sensitive with the rule's reason and
        // group. Otherwise a view that is not discarded is marked hidden, and a discarded one gets
        // neither flag.
        if (dataMasked) {
            viewBuilder.sensitive = true;
            viewBuilder.maskReason = visibilityFlags.maskReason;
            viewBuilder.encryptionKey = visibilityFlags.group;
        } else if (!discard) {
            viewBuilder.hidden = true;
        }

        if (view instanceof CompoundButton) {
            LOG.log('d', "view is CompoundButton");
            viewBuilder.checked = ((CompoundButton) view).isChecked();
        }

        String label = null;

        // Only a ViewGroup without its own text or hint gets a display text from its descendants,
        // which may be null.
        if (TextUtils.isEmpty(hint) && TextUtils.isEmpty(text) && view instanceof ViewGroup) {
            label = getViewText(layoutInfo, view, 0);
            viewBuilder.displayText = label;
        } else if (!TextUtils.isEmpty(text) && text instanceof CharSequence) {
            label = text.toString();
        }

        String tag = (view.getTag() != null) ? view.getTag().toString() : null;

        // The view's own tag, not the tag store's, fills an empty label; when the label equals the
        // description, the tag replaces the description instead.
        if (!TextUtils.isEmpty(tag)) {
            if (TextUtils.isEmpty(label)) {
                viewBuilder.displayText = tag;
            } else if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(desc) && desc.equals(label)) {
                viewBuilder.desc = tag;
            }
        }
        return viewBuilder.build();
    }

    private void viewNotFound() {
        LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
    }

    /**
     * Called by both the dialog path and buildViewInfo. event.mode is dereferenced, so it must be
     * non-null.
     */
    public final void attachAnalyticsInfo(EventInfo event) {
        final ScreenInfo.ScreenInfoData formerScreenInfo = screenTracker.getCurrent();

        // The screen rules are rebuilt only when the screen changed, so repeated calls for the
        // same screen keep the existing layoutInfo.
        if (!event.mode.equals(formerScreenInfo)) {
            event.mode = formerScreenInfo;
            event.layoutInfo = maskingPolicy.buildScreenRules(formerScreenInfo);
        }
        if (com.google.firebase.b.m(event.clipRects) && !event.valid) {
            MaskResolver layoutInfo = event.layoutInfo;
            final View associatedView = event.anchorView;
            final ViewStackManager activityStack = activityTracker;
            final ViewStackListener.WindowType windowType = activityStack.getCurrentState();
            // Dialog, Popup and FloatingWindow windows are all treated as launched from a dialog
            // for the sensitive view lookup.
            final boolean isLaunchedFromDialog = windowType == ViewStackListener.WindowType.Dialog ||
                    windowType == ViewStackListener.WindowType.Popup ||
                    windowType == ViewStackListener.WindowType.FloatingWindow;

            // The hash of the top stack element identifies the window for the detector's cached
            // sensitive views.
            int bandUniqueId = activityStack.peekTopElement().hashCode();
            SensitiveViewDetector.addTo(event, sensitiveViewDetector.collectCachedSensitive(layoutInfo, associatedView, isLaunchedFromDialog, bandUniqueId));
        }
    }

    /**
     * Returns null for any masked view, so masked subtrees contribute no text. A TextView gives
     * its text or else its hint; otherwise children are searched, recursing only while depth < 5,
     * and the longest text seen is kept until one reaches 4 characters. Example: children "OK"
     * then "Cancel" keep "OK" (2 chars), then switch to "Cancel" (6 chars) and return it at once.
     */
    public static String getViewText(MaskResolver maskResolver, View v, int depth) {
        CaptureRules drctv = maskResolver.resolveForView(v, null, false);
        boolean mask = drctv.masked;

        if (mask) {
            return null;
        }

        String result = null;
        if (v instanceof TextView) {
            final TextView tv = (TextView) v;
            if (!TextUtils.isEmpty(tv.getText())) {
                result = tv.getText().toString();
            } else {
                if (!TextUtils.isEmpty(tv.getHint())) {
                    result = tv.getHint().toString();
                }
            }
        }

        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (depth < 5) {
                    String childText = getViewText(maskResolver, child, depth + 1);
                    if (TextUtils.isEmpty(result) || (!TextUtils.isEmpty(childText) && childText
                            .length() > result.length()))
                        result = childText;
                    if (!TextUtils.isEmpty(result) && result.length() >=
                            4)
                        return result;
                }
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        return TAG;
    }

    /**
     * Collects the selector, fallback and class paths and whether any visited view needs textual
     * masking; each instance serves one walk.
     */
    public static final class SelectorVisitor extends ViewVisitor {
        public final MaskResolver viewContext;
        public final AnchorPathBuilder.ViewPathBuilder selectorBuilder;
        public AnchorPathBuilder.ViewPathBuilder fallbackBuilder;
        public final AnchorPathBuilder.ViewPathBuilder classBuilder;
        public final boolean useFirstPass;
        public boolean clearedForSelector;
        public boolean sensitiveFound;

        public SelectorVisitor(boolean isFirstPass, MaskResolver viewContext, ValueResolver resolver) {
            clearedForSelector = false;
            sensitiveFound = false;
            useFirstPass = isFirstPass;
            this.viewContext = viewContext;
            // Selector and fallback paths use a fixed id and class_name attribute list, while the
            // class path uses settings taken from the resolved Configuration.
            SelectorSettings filter = new SelectorSettings(Integer.MAX_VALUE, Arrays.asList("id",
                    "class_name"));
            selectorBuilder = new AnchorPathBuilder.ViewPathBuilder(false, filter);

            if (isFirstPass) {
                filter = new SelectorSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name"));
                fallbackBuilder = new AnchorPathBuilder.ViewPathBuilder(false, filter);
            }

            filter = SelectorSettings.fromConfig((Configuration) resolver.resolve(11));
            classBuilder = new AnchorPathBuilder.ViewPathBuilder(false, filter);
        }

        @Override
        public final VisitResult visit(View v) {
            final ViewParent wrap = v.getParent();
            // The view whose parent is not a ViewGroup ends the walk and is not added to any path.
            if (wrap == null || !(wrap instanceof ViewGroup) || v == wrap) {
                LOG.log('d', "SelectorViewVisitor: stopping traversal on view %s", v);
                return VisitResult.Stop;
            }

            final boolean interactive = ViewUtils.isInteractive(v);

            // On the first pass, the first interactive view drops all anchors gathered below it
            // from the selector and class paths, so they start at that view; this happens at most
            // once per visitor and never touches fallbackBuilder.
            if (!clearedForSelector && useFirstPass && interactive) {
                clearedForSelector = true;
                classBuilder.path.setLength(0);
                classBuilder.anchors.clear();
                selectorBuilder.path.setLength(0);
                selectorBuilder.anchors.clear();
            }

            final CaptureRules vwIRules = viewContext.resolveForView(v, null, false);
            // The flag is never reset, so one maskTextual view anywhere in the chain marks the
            // whole result.
            if (vwIRules.maskTextual) {
                sensitiveFound = true;
            }
            selectorBuilder.addAnchor(v);
            classBuilder.addAnchor(v);
            if (fallbackBuilder != null) {
                fallbackBuilder.addAnchor(v);
            }
            return VisitResult.Continue;
        }
    }

    /**
     * Gathers dialog texts keyed by on-screen Y coordinate in a TreeMap, so entries are ordered
     * top to bottom and a later text at the same Y replaces an earlier one.
     */
    public static final class DialogViewVisitor extends TextVisitor {

        public final MaskResolver maskResolver;
        public final TreeMap<Integer, CharSequence> textsByPosition = new TreeMap<>();
        public CharSequence title;
        public boolean maskFlag = false;
        public final boolean hardened;

        public DialogViewVisitor(MaskResolver maskResolver) {
            this.maskResolver = maskResolver;
            // state() passes this value to the traverser as the first TraversalState argument.
            hardened = maskResolver.maskTextual || maskResolver.maskEditable;
        }

        @Override
        public final TraversalState state() {
            return new TraversalState(hardened, false);
        }

        @Override
        public final SelectorSettings settings() {
            return null;
        }

        @Override
        public final VisitResult visit(int i, Object view, String lang, String sv) {
            View v = (View) view;
            boolean isButton = v instanceof Button;
            MaskViewProperty maskInfo = MaskingManager.createViewInfo(v,
                    lang, MaskingManager.textMaskOptions, true);
            CaptureRules vRules = maskResolver.resolve(maskInfo, v.getClass());

            // Masked, undisplayed and Button views are skipped together with their children; only
            // the masked case sets maskFlag for the placeholder title.
            if (vRules.masked || !ViewUtils.isDisplayed(v) || isButton) {
                LOG.log('d', "DialogViewVisitor: skipping view %s", v);
                if (vRules.masked) {
                    maskFlag = true;
                }
                return VisitResult.IgnoreChildren;
            }

            if (v instanceof TextView) {
                final CharSequence text = ((TextView) v).getText();

                // A DialogTitle view sets the title even when its text is empty, overwriting any
                // earlier one; other TextViews are kept only with non-empty text.
                if (v.getClass().getSimpleName().equals("DialogTitle")) {
                    title = text;
                } else if (!TextUtils.isEmpty(text)) {
                    int[] loc = new int[2];
                    v.getLocationOnScreen(loc);
                    textsByPosition.put(loc[1], text);
                }
            }

            return VisitResult.Continue;
        }

        public final String getMessage() {
            // prepare runs first, so the title entry is already removed and a single remaining
            // text is the message; zero or several texts give null.
            prepare();

            if (textsByPosition.size() == 1) {
                return textsByPosition.firstEntry().getValue().toString();
            }

            return null;
        }

        public final void prepare() {
            // Once title is non-null, later calls do not poll again, so calling prepare repeatedly
            // removes at most one entry.
            if (null == title && !textsByPosition.isEmpty()) {
                title = textsByPosition.pollFirstEntry().getValue();
            }

            // The placeholder stands in when the title is empty but a masked view was skipped.
            if (TextUtils.isEmpty(title) && maskFlag) {
                title = "*****";
            }
        }
    }
}
