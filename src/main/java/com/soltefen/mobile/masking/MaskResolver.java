/*
 * Picks the CaptureRules for a view on one screen from that screen's rule list. The constructor
 * copies a ScreenRulesBase into fields and a concurrent queue of MaskViewProperty rules.
 * resolveForView builds a MaskViewProperty for a live view and passes it, with the view's runtime
 * class, to resolve. resolve follows a fixed order: explicit MASK/UNMASK tag, then enabled rules,
 * then fallback-enabled rules, then a level chosen from the view's type label. The static tables
 * pair level names with codes and view classes with type labels.
 */
package com.soltefen.mobile.masking;

import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.screenrules.ScreenRulesBase;
import com.soltefen.mobile.D.ClassKeyedMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MaskResolver {

    static {
        LoggerFactory.getLogger(MaskResolver.class);
    }

    /**
     * resolve looks up a view's class here to get the type label that picks the fallback
     * matchLevel.
     */
    public static final ClassKeyedMap<String> labelsByType = new ClassKeyedMap<>();

    static {
        labelsByType.put(TextView.class, "Label");
        labelsByType.put(EditText.class, "Input");
        labelsByType.put(DatePicker.class, "DateSelector");
        labelsByType.put(WebView.class, "WebView");
    }

    /**
     * Case-insensitive lookup from level name to code, so "Strict" and "strict" both give 5.
     */
    public static final TreeMap levelsByName;
    static {
        Map<String, Integer> levelsByCode = new HashMap<>();
        levelsByCode.put("editable", 1);
        levelsByCode.put("input", 2);
        levelsByCode.put("textual", 3);
        levelsByCode.put("strict", 5);
        levelsByCode.put("analytics", 4);
        levelsByName = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        levelsByName.putAll(levelsByCode);
    }

    /**
     * Inverse of levelsByName, from code to name, kept sorted by ascending code 1 to 5.
     */
    public static final TreeMap levelsByCode;
    static {
        Map<Integer, String> levelNamesByCode = new HashMap<>();
        levelNamesByCode.put(1, "editable");
        levelNamesByCode.put(2, "input");
        levelNamesByCode.put(3, "textual");
        levelNamesByCode.put(5, "strict");
        levelNamesByCode.put(4, "analytics");
        levelsByCode = new TreeMap();
        levelsByCode.putAll(levelNamesByCode);
    }

    public static final HashMap renderLevels;
    static {
        renderLevels = new HashMap();
        renderLevels.put("draw", 0);
        renderLevels.put("text", 1);
        HashMap codes = new HashMap();
        codes.put(0, "draw");
        codes.put(1, "text");
    }
    public final String viewId;
    /**
     * The only non-final setting. equals compares it, but hashCode uses viewId alone, so changing
     * it leaves the hash unchanged.
     */
    public int level;
    public final boolean enabled;
    public final double sampleRate;
    public final boolean maskAnalytics;
    public final int depth;
    public final boolean maskEditable;
    public final boolean maskTextual;
    public final boolean maskStrict;
    public final ConcurrentLinkedQueue properties;

    public MaskResolver(ScreenRulesBase screenRules) {
         this.viewId = screenRules.screenName;
         // Copying into a ConcurrentLinkedQueue keeps later edits to screenRules.rules out of this
         // resolver. Its iteration in resolve is weakly consistent and does not throw on
         // concurrent change.
         this.properties = new ConcurrentLinkedQueue<>(screenRules.rules);
         this.enabled = screenRules.collectAll;
         this.depth = screenRules.minLength;
         this.level = screenRules.maxPriority;
         this.maskEditable = screenRules.hasTextRules;
         this.maskTextual = screenRules.hasImageRules;
         this.maskStrict = screenRules.hasStyleRules;
         this.maskAnalytics = screenRules.strictMatch;
         this.sampleRate = screenRules.sampleRate;
    }
    /**
     * Builds the view's MaskViewProperty with MaskingManager.textMaskOptions and the given ordered
     * flag, then resolves it against this screen's rules.
     */
    public final CaptureRules resolveForView(View view, String id, boolean ordered) {
        MaskViewProperty info = MaskingManager.createViewInfo(view, id, MaskingManager.textMaskOptions, ordered);
        return resolve(info, view.getClass());
    }

    public final CaptureRules resolve(MaskViewProperty info, Class<? extends View> clazz) {
        MaskViewProperty viewRuleHit;
        MaskViewProperty captureRuleHit;
        // A MASK or UNMASK tag on the view, in any case, decides the result before any rule is
        // looked at.
        if("MASK".equalsIgnoreCase(info.tag))
        {
            return MaskingManager.defaultMaskOptions;
        } else
        if("UNMASK".equalsIgnoreCase(info.tag))
        {
            return MaskingManager.excludeOptions;
        }
        String type;
        byte matchLevel;
        Iterator iterator;
        viewRuleHit = null;
        captureRuleHit = null;
        // First pass takes only rules whose CaptureRules is enabled and that match through
        // prop.equals(info), so the rule's own flags steer the match. An override returns at once.
        // Otherwise it keeps the last matching needsCapture rule and the first matching rule of
        // any kind.
        for(iterator = properties.iterator(); iterator.hasNext();)
        {
            MaskViewProperty prop = (MaskViewProperty)iterator.next();
            CaptureRules visibility = prop.visibility;
            if(visibility != null && visibility.enabled && prop.equals(info))
            {
                if(visibility.isOverride())
                    return visibility;
                if(prop.needsCapture)
                    captureRuleHit = prop;
                if(viewRuleHit == null)
                    viewRuleHit = prop;
            }
        }

        // A needsCapture match among enabled rules beats every fallback-enabled rule.
        if(captureRuleHit != null)
            return captureRuleHit.visibility;
        // Second pass over fallback-enabled rules: the first matching needsCapture rule returns at
        // once. Otherwise the first match fills viewRuleHit only if the first pass found none.
        for(Iterator iterator1 = properties.iterator(); iterator1.hasNext();)
        {
            MaskViewProperty prop = (MaskViewProperty)iterator1.next();
            CaptureRules visibility = prop.visibility;
            if(visibility != null && visibility.fallbackEnabled && prop.equals(info))
            {
                if(prop.needsCapture)
                    return visibility;
                if(viewRuleHit == null)
                    viewRuleHit = prop;
            }
        }

        // Any needsCapture match has already returned by this point, so viewRuleHit can only be a
        // rule with needsCapture false.
        if(viewRuleHit != null)
            return viewRuleHit.visibility;
        // With no matching rule, the class's label sets matchLevel. For example, an EditText gives
        // "Input", so matchLevel is 1 and any level of 1 or more returns omitAnalyticsOptions. A
        // class missing from the table gets a null label, which no comparison matches, so
        // matchLevel is 5 and only level 5 or more omits.
        type = ((String)labelsByType.get(clazz));
        if("Input".equalsIgnoreCase(type) || "DateSelector".equalsIgnoreCase(type))
            matchLevel = 1;
        else
        if("WebView".equalsIgnoreCase(type))
            matchLevel = 2;
        else
        if("Label".equalsIgnoreCase(type))
            matchLevel = 3;
        else
            matchLevel = 5;
        if(level >= matchLevel)
            return MaskingManager.omitAnalyticsOptions;
        return MaskingManager.defaultOptions;
    }

    /**
     * Equal when viewId matches ignoring case, level is the same, and both rule queues have the
     * same size with every rule of other found in this one through MaskViewProperty.equals.
     */
    @Override
    public final boolean equals(Object o) {
        if (o instanceof MaskResolver) {
            MaskResolver other = (MaskResolver) o;
            String id2 = other.viewId;
            if (viewId.equalsIgnoreCase(id2) && level == other.level) {
                ConcurrentLinkedQueue rules1 = properties;
                ConcurrentLinkedQueue rules2 = other.properties;
                if (rules1 == rules2 || (rules1 != null && rules2 != null && rules1.size() == rules2.size() && rules1.containsAll(rules2)))
                    return true;
            }
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return viewId.hashCode();
    }
}
