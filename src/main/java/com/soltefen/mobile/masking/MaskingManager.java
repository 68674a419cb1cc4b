/*
 * Holds the masking rule sets for each screen and decides which view under a root should be
 * masked. applyConfiguration reads the "sensitiveData"/"android" configuration node into
 * MaskResolver entries. These live in a concurrent map keyed by normalised screen name, next to a
 * "defaultScreen" entry seeded by the constructor and an optional global entry. buildScreenRules
 * merges the default, global, activity, fragment and screen entries for one screen into a fresh
 * MaskResolver. resolveViewRule then checks a root view against that resolver and, when the root
 * alone does not decide, walks its subtree with ViewRuleVisitor. createViewInfo turns a live view
 * into the MaskViewProperty form that the resolvers match against.
 */
package com.soltefen.mobile.masking;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.screenrules.ScreenRulesBase;
import com.soltefen.mobile.screenrules.ScreenRulesBuilder;
import com.soltefen.mobile.screenrules.ScreenRulesMerger;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.D.ViewTraverser;
import com.soltefen.mobile.util.MaskingModes;
import com.soltefen.mobile.util.SdkUtils;
import com.soltefen.mobile.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MaskingManager implements MaskingPolicy, QueryRule {
    public static final Logger LOG = LoggerFactory.getLogger(com.soltefen.mobile.masking.MaskingManager.class);

    /**
     * Key of the global rule set in screenRules. applyConfiguration writes it and buildScreenRules
     * reads it, merging it right after the default screen.
     */
    protected static final String GLOBAL_SCREEN = "GLBX_digital_globalScreen";

    public static final CaptureRules defaultOptions;
    public final static CaptureRules defaultMaskOptions;
    public final static CaptureRules omitAnalyticsOptions;
    public final static CaptureRules excludeOptions;
    public final static CaptureRules encryptOptions;
    public final static CaptureRules textMaskOptions;

    static {
        // Each preset is built from its own fresh builder. Only defaultOptions and excludeOptions
        // clear mask; defaultMaskOptions is the builder's defaults untouched. resolveViewRule
        // relies on defaultOptions.mask being false to tell "nothing found" apart from a match.
        CaptureRules.ViewStateBuilder builder = CaptureRules.builder();
        builder.mask = false;
        defaultOptions = builder.build();
        defaultMaskOptions = CaptureRules.builder().build();
        builder = CaptureRules.builder();
        builder.omitAnalytics = true;
        omitAnalyticsOptions = builder.build();
        builder = CaptureRules.builder();
        builder.exclude = true;
        builder.mask = false;
        excludeOptions = builder.build();
        builder = CaptureRules.builder();
        // encryptOptions gets "default-enc" only when the fresh builder has no group, so a
        // non-empty default group from the builder is kept.
        if (TextUtils.isEmpty(builder.group)) {
            builder.group = "default-enc";
        }
        encryptOptions = builder.build();
        builder = CaptureRules.builder();
        // maskType 10 equals none of the values 3 to 9 tested in createViewInfo, so with this
        // preset only isMasked() decides which view properties are read.
        builder.maskType = 10;
        textMaskOptions = builder.build();
    }


    /**
     * Weak, so this object does not keep the application alive; applyConfiguration logs and skips
     * all rule parsing once it has been cleared.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Keys are normalised screen names plus "defaultScreen" and GLOBAL_SCREEN. applyConfiguration
     * replaces entries while buildScreenRules reads them, hence the concurrent map.
     */
    public final ConcurrentHashMap<String, MaskResolver> screenRules;
    /**
     * Walker used by resolveViewRule to visit the subtree below a root that does not decide
     * masking by itself.
     */
    public final ViewTraverser<View> viewTree;
    public final MaskingModes maskStrategyParser;
    /**
     * Overwritten on every applyConfiguration, before the check for an empty android node, and
     * false when the key is absent.
     */
    public boolean includeVisibleBoundsFallback = false;
    /**
     * parseViewRules drops a rule's whole "rules" set unless every name in it appears here.
     */
    public final HashSet supportedRuleNames;

    /**
     * Seeds a "defaultScreen" entry at level 2, which buildScreenRules and applyConfiguration expect to exist.
     */
    public MaskingManager(Application app, ViewTraversal.ParentWalker t) {
        contextRef = new WeakReference<>(app);
        screenRules = new ConcurrentHashMap<>();
        ScreenRulesBuilder defaultBuilder = new ScreenRulesBuilder("defaultScreen");
        defaultBuilder.maxPriority = 2;
        screenRules.put("defaultScreen", defaultBuilder.build());
        viewTree = t;
        maskStrategyParser = MaskingModes.instance;

        // Only one rule name is accepted. For example ["hasBackgroundBitmapDrawable", "other"]
        // fails containsAll and becomes null.
        this.supportedRuleNames = new HashSet<>(Collections.singletonList("hasBackgroundBitmapDrawable"));
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.MASKING_KEYS;
    }

    @Override
    public int maskStrategyFor(ScreenInfo.ScreenInfoData screenInfo) {
        // Builds the complete merged resolver on every call just to read its level, so it throws
        // IllegalArgumentException in the same cases as buildScreenRules.
        MaskResolver rules = buildScreenRules(screenInfo);
        return rules.level;
    }

    public boolean isIncludeVisibleBoundsFallback() {
        return includeVisibleBoundsFallback;
    }

    @Override
    public Pair<WeakReference<View>, CaptureRules> resolveViewRule(View root, MaskResolver screenRules, String screenName) {

        // The root is resolved on its own first. An excluded root yields defaultOptions, and a
        // masked, not unmasked root is returned as the answer without walking.
        CaptureRules rules = screenRules.resolveForView(root, screenName, false);

        if (rules.exclude) {
            return resultFrom(root, defaultOptions);
        }

        // The view itself is masked and not unmasked.
        else if (rules.mask && !rules.unmask) {
            return resultFrom(root, rules);
        }

        else {
            ViewRuleVisitor visitor = new ViewRuleVisitor(root, screenRules, screenName);

            // The visitor records its findings in resultPair and continuePair while the walker
            // calls visit for each view.
            viewTree.walk(root, visitor);

            Pair<WeakReference<View>, CaptureRules> data = visitor.resultPair;
            // resultPair still holds defaultOptions (mask false) unless a masked, not unmasked
            // view stopped the walk. Example: child A is masked and unmasked, no child is only
            // masked, so A's pair from continuePair is returned. If neither kind was found, the
            // root paired with defaultOptions comes back.
            if (!data.second.mask) {
                data = visitor.continuePair;
            }
            return data;
        }
    }

    /**
     * This visitor stops only on views that are masked and not unmasked
     */
    public static final class ViewRuleVisitor extends ViewTraverser.ViewVisitor {

        public Pair<WeakReference<View>, CaptureRules> resultPair;
        public Pair<WeakReference<View>, CaptureRules> continuePair;
        public final String screenName;
        public final MaskResolver screenRules;

        public ViewRuleVisitor(View root, MaskResolver screenRules, String screenName) {
             // Both pairs start as the root with defaultOptions, so resolveViewRule always gets
             // non-null pairs even when no view matches.
             resultPair = resultFrom(root, defaultOptions);
             continuePair = resultFrom(root, defaultOptions);
             this.screenName = screenName;
             this.screenRules = screenRules;
        }

        @Override
        public ViewTraverser.VisitResult visit(View v) {
            // Views are matched through textMaskOptions and without resource names, which skips
            // the getViewName lookup for every visited view.
            MaskViewProperty query = createViewInfo(v, screenName, textMaskOptions, false);
            CaptureRules rules = screenRules.resolve(query, v.getClass());

            // Excluded views do not end the walk; the walker moves on to the next view.
            if (rules.exclude) {
                return ViewTraverser.VisitResult.Continue;
            }// the View is masked and not unmask
            else if (rules.mask) {
                if (rules.unmask) {
                    // Each later masked-and-unmasked view overwrites continuePair, so it holds the
                    // last one visited.
                    continuePair = new Pair<>(new WeakReference<>(v), rules);
                    return ViewTraverser.VisitResult.Continue;
                }
                // The first masked view that is not unmasked wins, and Stop ends the walk.
                resultPair = new Pair<>(new WeakReference<>(v), rules);
                return ViewTraverser.VisitResult.Stop;
            } // continue on the un masked nodes
            return ViewTraverser.VisitResult.Continue;
        }
    }


    @Override
    public MaskResolver buildScreenRules(ScreenInfo.ScreenInfoData screenInfo) {

        final String screenName = screenInfo.activityName;
        // Seeded by the constructor, so normally present; the null check below still lets merging
        // start empty.
        final MaskResolver defaultScreen = screenRules.get("defaultScreen");
        final MaskResolver actual;

        // take global rules if exists
        MaskResolver global = screenRules.get(GLOBAL_SCREEN);

        LOG.log('d', "global rules was set = %s", global != null);

        // take activity rules
        MaskResolver activity = getScreenRules(screenName);

        LOG.log('d', "activity %s rules was set = %s", screenName, activity != null);

        // take fragment rules if exists
        List<MaskResolver> fragmentsRules = null;

        Collection<String> fragments = screenInfo.fragments;

        if (!com.google.firebase.b.m(fragments)) {
            fragmentsRules = addFragmentsRules(fragments);
        }

        LOG.log('d', "fragments %s rules was set = %s",
                com.google.firebase.b.o((List) fragments),
                fragmentsRules != null);

        String name = screenInfo.screenName;

        // take screen rules if exists
        MaskResolver screen = getScreenRules(name);

        LOG.log('d', "screen %s rules was set = %s", name, screen != null);

        ScreenRulesMerger merger = new ScreenRulesMerger();


    	if (defaultScreen != null){

        // The merger starts as a copy of the default screen's name, level, flags and properties;
        // the later sources are merged on top of it.
        final ConcurrentLinkedQueue<MaskViewProperty> defProperties = defaultScreen.properties;

	        merger.screenName = defaultScreen.viewId;
	        merger.maxLength = defaultScreen.level;
	        merger.hasTextRules = defaultScreen.maskEditable;
	        merger.hasImageRules = defaultScreen.maskTextual;
	        merger.hasStyleRules = defaultScreen.maskStrict;

	        if (!com.google.firebase.b.m(defProperties)) {
	            merger.rules.addAll(defProperties);
	        }
    	}

        // Sources are merged in a fixed order: global, activity, each fragment in collection
        // order, then the screen.
        merger.mergeRules(global);
        merger.mergeRules(activity);

        if (!com.google.firebase.b.m(fragmentsRules)) {
            for (MaskResolver m : fragmentsRules) {
                merger.mergeRules(m);
            }
        }

        merger.mergeRules(screen);

        // merger.screenName is seeded from the default screen's viewId. If the merged name is
        // empty, the method throws instead of returning a resolver.
        if (TextUtils.isEmpty(merger.screenName)) {
            ScreenRulesBase.log.log('s', "Try set SensitiveScreenRules with empty name");
            throw new IllegalArgumentException("screen name can't by empty");
        }
        // Without an own level the merged rules fall back to the default screen level.
        if (merger.maxPriority == 0) {
            merger.maxPriority = merger.maxLength;
        }

        actual = new MaskResolver(merger);
        return actual;
    }

    private List<MaskResolver> addFragmentsRules(Collection<String> fragments) {
        // Returns null for null input and the com.google.firebase.b.g result for an empty
        // collection, before any lookup.
        if (fragments == null) {
            return null;
        }
        if (fragments.isEmpty()) {
            return (List<MaskResolver>) com.google.firebase.b.g(fragments);
        }
        List<MaskResolver> fragmentsRules = (List<MaskResolver>) com.google.firebase.b.n(fragments);
        for (String fragment : fragments) {
            // Null names are skipped, and a lookup that throws is swallowed. A fragment without
            // its own rules adds nothing, so the list may be shorter than the input.
            if (fragment == null) {
                continue;
            }
            MaskResolver rules = null;
            try {
                rules = getScreenRules(fragment);
            } catch (Exception ignored) {
            }
            if (rules != null) {
                fragmentsRules.add(rules);
            }
        }
        return fragmentsRules;
    }

    public ArrayList<MaskViewProperty> parseViewRules(Context ctx, Collection<Map> list, boolean encRules, CaptureRules options) {
        // Returns null, not an empty list, when the com.google.firebase.b.m check on the input
        // holds. Callers pass the result through the same check before use.
        if (com.google.firebase.b.m(list)) {
            return null;
        }
        ArrayList<MaskViewProperty> rules = new ArrayList<>();
        for (Map rule : list) {
            // Extract rules from map.
            int viewId = -1;
            String viewIdName = null;

            if (rule.containsKey("id")) {
                viewIdName = String.valueOf(rule.get("id"));
                // getIdentifier returns 0 for an unknown name, and that value is folded into -1.
                // The name text is still kept in viewIdName.
                viewId = ctx.getResources().getIdentifier(viewIdName, "id", ctx.getPackageName());
                if (viewId <= 0) {
                    viewId = -1;
                }
            }


            String accLabel = null;
            if (rule.containsKey("accLabel")) {
                accLabel = String.valueOf(rule.get("accLabel"));
            }

            String selector = null;
            if (rule.containsKey("selector")) {
                selector = String.valueOf(rule.get("selector"));
            }

            List<String> uiPathList = null;
            if (rule.containsKey("path")) {
                uiPathList = (List<String>) rule.get("path");
            }

            Set<String> uiRulesList = null;
            if (rule.containsKey("rules")) {
                // The "rules" value is cast unchecked to a list of strings; a value of another
                // type fails here with a ClassCastException.
                uiRulesList =new HashSet<>((List<String>)rule.get("rules"));
                if (!supportedRuleNames.containsAll(uiRulesList)) {
                    uiRulesList = null;
                }
            }

            String className = null;
            if (rule.containsKey("className")) {
                className = String.valueOf(rule.get("className"));
            }

            String tag = null;
            if (rule.containsKey("tag")) {
                tag = String.valueOf(rule.get("tag"));
            }

            String text = null;
            if (rule.containsKey("text")) {
                text = String.valueOf(rule.get("text"));
            }

            String hint = null;
            if (rule.containsKey("hint")) {
                hint = String.valueOf(rule.get("hint"));
            }

            String inputType = null;
            if (rule.containsKey("inputType")) {
                inputType = String.valueOf(rule.get("inputType"));
            }

            String toolTipText = null;
            if (rule.containsKey("toolTipText")) {
                toolTipText = String.valueOf(rule.get("toolTipText"));
            }

            // Every rule starts from the caller's preset. omitAnalytics, exclude and unmask below
            // can only be switched on, and exclude also clears mask.
            CaptureRules.ViewStateBuilder builder = CaptureRules.builder();
            builder.touchMode = options.touchMode;
            builder.attributes = options.attributes;
            builder.mask = options.mask;
            builder.group = options.group;
            builder.maskType = options.maskType;


            if (options.omitAnalytics) {
                builder.omitAnalytics = true;
            }

            if (options.exclude) {
                builder.exclude = true;
                builder.mask = false;
            }

            if (options.unmask) {
                builder.unmask = true;
            }

            // Encrypt rules get their own group, or the default group when the rule sets none.
            if (encRules) {
                if (rule.containsKey("group")) {
                    String group = String.valueOf(rule.get("group"));
                    if (!TextUtils.isEmpty(group)) {
                        // A non-empty group restarts the builder from defaults with only that
                        // group, dropping the preset values copied above. A group key whose value
                        // is empty keeps the copied builder unchanged.
                        builder = CaptureRules.builder();
                        builder.group = group;
                    }
                } else {
                    builder = CaptureRules.builder();
                    builder.group = "default-enc";
                }
            }

            // Accepts a Boolean or a String, so "TRUE" also counts. Any other type, or false,
            // leaves the flag as set so far, because this can only switch it on.
            if (rule.containsKey("omitAnalytics")) {
                Object obj = rule.get("omitAnalytics");
                boolean omit = false;
                if (obj instanceof Boolean) {
                    omit = (Boolean) obj;
                } else if (obj instanceof String) {
                    omit = Boolean.parseBoolean(String.valueOf(obj));
                }
                if (omit) {
                    builder.omitAnalytics = true;
                }
            }

            if (rule.containsKey("touchMode")) {
                CaptureRules.TouchMode mode = CaptureRules.TouchMode.NONE;
                try {
                    // The value is upper-cased before lookup, so case does not matter. An unknown
                    // name or a null value leaves NONE instead of failing the parse.
                    mode = CaptureRules.TouchMode.valueOf(String.valueOf(rule.get("touchMode")).toUpperCase());
                } catch (Throwable ignored) {
                }
                builder.touchMode = mode;
            }

            MaskViewProperty r;

            // A rule is kept only if it has at least one selector: a resolved id, any non-empty
            // text field, or a path or rules set passing the com.google.firebase.b.m check. For
            // example {"id": "no_such_name"} alone resolves to -1 and is dropped.
            if (-1 != viewId ||
                !TextUtils.isEmpty(accLabel) ||
                !TextUtils.isEmpty(selector) ||
                !TextUtils.isEmpty(className) ||
                !TextUtils.isEmpty(tag)       ||
                !TextUtils.isEmpty(text)      ||
                !TextUtils.isEmpty(hint)      ||
                !TextUtils.isEmpty(inputType) ||
                !TextUtils.isEmpty(toolTipText) ||

                !com.google.firebase.b.m(uiPathList) ||
                !com.google.firebase.b.m(uiRulesList))
            {

                // Marked as coming from config, so the next applyConfiguration can strip it.
                r = new MaskViewProperty(viewId, viewIdName, accLabel, selector, uiPathList, uiRulesList, className, tag, text, hint, inputType, toolTipText, null, builder.build(), true);
            }

            else{
                r = null;
            }
            if (r != null) {
                rules.add(r);
            }
        }

        return rules;
    }

    public MaskResolver getScreenRules(String screenName) {
        // Null or empty names return null before normalisation, which addFragmentsRules and
        // buildScreenRules treat as "no rules".
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }

        // Names are normalised with SdkUtils.normalizedScreenName, matching how applyConfiguration stores keys.
        screenName = SdkUtils.normalizedScreenName(screenName);

        return screenRules.get(screenName);
    }

    @Override
    public void applyConfiguration(Configuration newConfig) {
        Configuration masking = newConfig.getNode("sensitiveData").getNode("android");
        // Assumes the "sensitiveData" and "android" nodes can always be fetched. An absent flag
        // reads as false.
        includeVisibleBoundsFallback = (Boolean) masking.getValue(Boolean.FALSE, "includeVisibleBoundsFallback");

        // An empty android node returns before anything else changes, so rules from an earlier
        // configuration stay in place.
        if (masking.size() == 0) {
            LOG.log('d', "android isn\u2019t configured");
            return;
        }

        int defaultScreenLevel = MaskingModes.getDefaultMaskingMode(masking);
        final MaskResolver defaultRules = screenRules.get("defaultScreen");

        // The new default level is stored even when the context is gone and parsing is skipped
        // below.
        defaultRules.level = defaultScreenLevel;

        Context ctx = contextRef.get();
        if (ctx == null) {
            LOG.log('s', "cant parse config with null context");
        } else {
            // Remove view rules parsed from the previous configuration
            for (Map.Entry<String, MaskResolver> entry : screenRules.entrySet()) {
                MaskResolver resolver = entry.getValue();
                ArrayList<MaskViewProperty> configRules = new ArrayList<>();
                ConcurrentLinkedQueue<MaskViewProperty> properties = resolver.properties;
                for (MaskViewProperty property : properties) {
                    if (property.ordered) {
                        configRules.add(property);
                    }
                }
                properties.removeAll(configRules);
            }

            // parse global rules
            Configuration global = masking.getNode("global");
            // Missing lists default to empty, which the com.google.firebase.b.m checks then treat
            // like no rules.
            Collection<Map> maskViewsList = global.getCollection("mask_views", Collections.<Map>emptyList());
            Collection<Map> unmaskViewsList = global.getCollection("unmask_views", Collections.<Map>emptyList());

            ArrayList<MaskViewProperty> unmaskGlobalRules = parseViewRules(ctx, unmaskViewsList, false, excludeOptions);
            ArrayList<MaskViewProperty> maskGlobalReules = parseViewRules(ctx, maskViewsList, false, defaultMaskOptions);

            boolean excludeOnSwipe = (Boolean) global.getValue(Boolean.FALSE, "excludeOnSwipe");
            boolean resolveOverMasking = (Boolean) global.getValue(Boolean.FALSE, "resolveOverMasking");
            double reduceOverMaskingValue = (Double) global.getValue(0.3, "reduceOverMaskingRatio");

            // A global entry is built only if there are global rules or one of the two flags is
            // on. Otherwise GLOBAL_SCREEN is left as it was.
            if (!com.google.firebase.b.m(maskGlobalReules) ||
                !com.google.firebase.b.m(unmaskGlobalRules) ||
                excludeOnSwipe || resolveOverMasking) {
                ScreenRulesBuilder builder = new ScreenRulesBuilder(GLOBAL_SCREEN);
                // A level of 0 in the global entry makes no claim of its own.
                builder.maxPriority = 0;

                // Unmask rules are added before mask rules.
                if(!com.google.firebase.b.m(unmaskGlobalRules)){
                    builder.addRules(unmaskGlobalRules);
                    builder.textRules = unmaskGlobalRules;
                }
                if (!com.google.firebase.b.m(maskGlobalReules)) {
                    builder.addRules(maskGlobalReules);
                    builder.imageRules = maskGlobalReules;
                }

                builder.collectAll = excludeOnSwipe;
                builder.minLength = 0;
                builder.strictMatch = resolveOverMasking;
                builder.sampleRate = reduceOverMaskingValue;
                MaskResolver globalRules = builder.build();

                screenRules.put(GLOBAL_SCREEN, globalRules);
            }

            // parse screens rules
            Collection<Map> screens = masking.getCollection("screens", Collections.<Map>emptyList());

            // work on loop according default mask strategy

            LOG.log('d', "working on screens %s", screenRules);

            for (Map screen : screens) {
                // A missing "name" becomes the text "null" through String.valueOf before it is
                // normalised.
                final String screenName = SdkUtils.normalizedScreenName(String.valueOf(screen.get("name")));
                final String screenModeStr = String.valueOf(screen.get("mode"));
                final String screenStrategy = String.valueOf(screen.get("mask_strategy"));
                // A missing "mask_strategy" arrives as the text "null" rather than empty; it is
                // looked up like any other name and gives 0 when not found.
                final int screenStrategyLevel = getStrategyLevel(screenStrategy);
                final int mode = MaskingModes.parseMaskingMode(defaultScreenLevel, screenModeStr);
                // A missing list arrives as null, and parseViewRules then returns null, so that
                // kind of rule is simply skipped.
                final ArrayList<MaskViewProperty> screenUnmaskViews =  parseViewRules(ctx, (Collection<Map>) screen.get("unmask_views"), false, excludeOptions);
                final ArrayList<MaskViewProperty> screenMaskViews =  parseViewRules(ctx, (Collection<Map>) screen.get("mask_views"), false, defaultMaskOptions);
                final ArrayList<MaskViewProperty> screenEncryptViews =  parseViewRules(ctx, (Collection<Map>) screen.get("encrypt_views"), true, encryptOptions);

                // Only a real Boolean true counts here, so the string "true" leaves it off.
                boolean screenExcludeOnSwipe = Boolean.TRUE.equals(screen.get("excludeOnSwipe"));

                ArrayList<MaskViewProperty> textPropList = new ArrayList<>();

                // Properties still left in an existing entry for this screen, after the earlier
                // strip of config rules, are carried into the new entry as contentRules.
                if (screenRules.containsKey(screenName)) {
                    final MaskResolver screenResolver = screenRules.get(screenName);
                    final ConcurrentLinkedQueue<MaskViewProperty> properties = screenResolver.properties;

                    for (MaskViewProperty p : properties) {
                        textPropList.add(p);
                    }
                }

                boolean screenResolveOverMasking = Boolean.TRUE.equals(screen.get("resolveOverMasking"));

                double screenOverMaskingValue = 0.3;

                // Only a Double replaces the 0.3 default; an Integer such as 1, or a string, keeps
                // 0.3.
                Object o = screen.get("reduceOverMaskingRatio");

                if (o instanceof Double) {
                    screenOverMaskingValue = (double) o;
                }

                ScreenRulesBuilder builder = new ScreenRulesBuilder(screenName);
                builder.maxPriority = mode;

                // Unmask rules are added before mask rules.
                if(!com.google.firebase.b.m(screenUnmaskViews)){
                    builder.addRules(screenUnmaskViews);
                    builder.textRules = screenUnmaskViews;
                }

                if (!com.google.firebase.b.m(screenMaskViews)) {
                    builder.addRules(screenMaskViews);
                    builder.imageRules = screenMaskViews;
                }

                if (!com.google.firebase.b.m(screenEncryptViews)) {
                    builder.hasStyleRules = true;
                    builder.addRules(screenEncryptViews);
                    builder.maskRules = screenEncryptViews;
                }

                builder.collectAll = screenExcludeOnSwipe;

                if (!com.google.firebase.b.m(textPropList)) {
                    builder.contentRules = textPropList;
                }

                builder.minLength = screenStrategyLevel;
                builder.strictMatch = screenResolveOverMasking;
                builder.sampleRate = screenOverMaskingValue;

                // The new resolver replaces any earlier entry for this name. A later screen with
                // the same normalised name therefore overwrites an earlier one in the same
                // configuration.
                MaskResolver screenRules = builder.build();

                this.screenRules.put(SdkUtils.normalizedScreenName(screenName), screenRules);
            }
        }
    }

    private int getStrategyLevel(String screenStrategy) {
        // Returns 0 with a warning both for an empty strategy and for a name absent from
        // MaskResolver.renderLevels.
        int level = 0;
        if (!TextUtils.isEmpty(screenStrategy)) {
            Integer screenStrategyLevel = (Integer) MaskResolver.renderLevels.get(screenStrategy);
            if (null != screenStrategyLevel) {
                level = screenStrategyLevel;
            } else {
                MaskingModes.logger.log('w', "Failed to getMaskStrategy with %s value", screenStrategy);
            }
        } else {
            MaskingModes.logger.log('w', "Failed to getMaskStrategy with empty value");
        }
        return level;
    }


    public static MaskViewProperty createViewInfo(View v, String screenName, CaptureRules options, boolean withViewName) {
        int viewId;
        String viewName;
        CharSequence accessibilityLabel;
        String inputType;
        String text;
        String hint;
        String className;
        String tag;
        String toolTipText;


        // A property is read only when the options mask that kind of property or mask the view entirely.
        toolTipText = (options.maskType == 8 || options.isMasked()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                ViewUtils.toStringOrNull(v.getTooltipText()) : null;
        // Text, hint and input type are read only from TextView instances that are not EditText.
        // Every other view, editable fields included, gets null for all three.
        if (v instanceof TextView && !(v instanceof EditText)) {
            TextView tv = (TextView) v;
            text = (options.maskType == 5 || options.isMasked()) ? ViewUtils.toStringOrNull(tv.getText()) : null;
            hint = (options.maskType == 6 || options.isMasked()) ? ViewUtils.toStringOrNull(tv.getHint()) : null;
            inputType = (options.maskType == 7 || options.isMasked()) ? ViewUtils.getInputTypeName(tv.getInputType()) : null;
        } else {
            text = null;
            hint = null;
            inputType = null;
        }

        Object tagValue = v.getTag();
        String stringTag = tagValue != null ? tagValue.toString() : null;

        // The resource name of the view is looked up only when requested and the view has an id.
        viewId = ViewUtils.getViewKey(v);
        viewName = withViewName && viewId != -1 ? ViewUtils.getViewName(v) : null;

        // With textMaskOptions and a non-masking preset, these reads all give null; a single
        // matching maskType value turns on just one of them.
        accessibilityLabel = (options.maskType == 3 || options.isMasked()) ? v.getContentDescription() : null;
        className = (options.maskType == 4 || options.isMasked()) ? v.getClass().getSimpleName() : null;
        tag = (options.maskType == 9 || options.isMasked()) ? stringTag : null;

        // The selector slot carries options.selector, or the screen name when that is empty, or
        // empty text when both are missing. The view's hashCode is passed along with the options.
        return new MaskViewProperty(viewId, viewName,
                                            accessibilityLabel, (TextUtils.isEmpty(options.selector) ? screenName != null ? screenName : "" : options.selector), Collections.<String>emptyList(), Collections.<String>emptySet(), className, tag, text, hint,
                inputType, toolTipText, v.hashCode(), options,false);

    }

    private static Pair<WeakReference<View>,CaptureRules> resultFrom(View v, CaptureRules action) {
        // The view is held weakly, so a returned result does not keep it from being collected;
        // callers must check get() for null.
        return new Pair<>(new WeakReference<>(v), action);
    }



}
