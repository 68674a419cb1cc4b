package com.soltefen.mobile.screenrules;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskViewProperty;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Base class for mask resolved rules
 */
public abstract class ScreenRulesBase {

   /**
    * Shared by subclasses unless they declare their own logger.
    */
   public static final Logger log = LoggerFactory.getLogger(ScreenRulesBase.class);

   /**
    * Stores default sampling percentage
    */
   static final double SAMPLE_RATE_DEFAULT = 0.3;

   /**
    * Screen name this rules are prepared
    */
   public String screenName;

   /**
    * Stores mask rules in the order they were added.
    */
   public final LinkedHashSet<MaskViewProperty> rules = new LinkedHashSet<>();

   /**
    * Highest priority of the merged rules. Default value is 0.
    */
   public int maxPriority = 0;

   /**
    * Collect-all flag of the screen. False by default.
    */
   public boolean collectAll = false;

   /**
    * Minimal view hierarchy level of the screen. Default value is 0.
    */
   public int minLength = 0;

   /**
    * Strict match flag of the screen. False by default.
    */
   public boolean strictMatch = false;

   /**
    * Defines analytic sampling threshold.
    */
   public double sampleRate = SAMPLE_RATE_DEFAULT;

   /**
    * Indicates that some rule of the screen has a selector set.
    */
   public boolean hasTextRules;

   /**
    * Indicates that some rule of the screen has selector parts set.
    */
   public boolean hasImageRules;

   /**
    * Style rules flag of the screen.
    */
   public boolean hasStyleRules;

   /**
    * Adds new rules; a rule already present is moved to the tail.
    */
   public final void addRules(final Collection<MaskViewProperty> properties) {
      // An empty or null collection, as judged by the single-letter helper, leaves the set
      // untouched; the check must come first so the loop below never sees null.
      if (com.google.firebase.b.m(properties)) return;
      // Fast path: with nothing stored yet there is nothing to reorder, so insertion order alone
      // is kept.
      if (rules.isEmpty()) {
         rules.addAll(properties);
         return;
      }
      for(final MaskViewProperty property : properties) {
         // Removes if exists and adds to the tail
         rules.remove(property);
         // Remove-then-add is needed because LinkedHashSet keeps the original position on a plain
         // re-add; this makes the last call win the tail slot.
         rules.add(property);
      }
   }
}
