package com.soltefen.mobile.screenrules;

import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskResolver;

/**
 * Special class of mask and analytic rules to use when actual rules are merged in advance from multiple
 * rules. Provides method(s) to helps to merge new rules
 */
public final class ScreenRulesMerger extends ScreenRulesBase {
  public static final Logger log = LoggerFactory.getLogger(ScreenRulesMerger.class);

  /**
   * Not written by mergeRules.
   */
  public int maxLength;

  /**
   * Merge the new rules with already stored.<br>
   * Stores maximum value as a threshold and enable flag for including rules.
   */
  public void mergeRules(MaskResolver maskContainer) {
    // A null container, an empty id or the "defaultScreen" id are skipped entirely, so none of the
    // merged state changes.
    if (maskContainer == null || TextUtils.isEmpty(maskContainer.viewId) || "defaultScreen".equals(maskContainer.viewId)) {
      log.log('i', "invalid screen rules or screen rules were not set, merge rules NOT applied!");
      return;
    }
    // The last accepted container decides the screen name.
    screenName = maskContainer.viewId;
    // store max priority
    if (maskContainer.level > maxPriority) {
      // Priority only grows; merging levels 2, 5, 3 leaves 5.
      maxPriority = maskContainer.level;
    }
    // enable collectAll if at least one rule includes it
    if (!collectAll) {
      // Flags are sticky: once true, a later container with false cannot clear them.
      collectAll = maskContainer.enabled;
    }
    // enable strictMatch if at least one rule includes it
    if (!strictMatch) {
      strictMatch = maskContainer.maskAnalytics;
    }
    // store max sampleRate
    if (maskContainer.sampleRate > sampleRate) {
      // Sample rate only grows from its current value, so a container below the default 0.3 never
      // lowers it.
      sampleRate = maskContainer.sampleRate;
    }
    // enable hasTextRules if at least one rule includes it
    if (!hasTextRules) {
      hasTextRules = maskContainer.maskEditable;
    }
    // enable hasImageRules if at least one rule includes it
    if (!hasImageRules) {
      hasImageRules = maskContainer.maskTextual;
    }
    // enable hasStyleRules if at least one rule includes it
    if (!hasStyleRules) {
      hasStyleRules = maskContainer.maskStrict;
    }
    // store min length
    if (maskContainer.depth < minLength) {
      minLength = maskContainer.depth;
    }
    // Added last so rules from later containers end up at the tail of the ordered set.
    addRules(maskContainer.properties);
  }
}
