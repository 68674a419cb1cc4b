package com.soltefen.mobile.screenrules;

import android.text.TextUtils;

import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskViewProperty;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builder class to provide API for setting analytics and/or masking rules of a screen
 */
public final class ScreenRulesBuilder extends ScreenRulesBase {

    static {
        LoggerFactory.getLogger(ScreenRulesBuilder.class);
    }

    /**
     * Stores rules for a component's textual content, could be null if no such rules set
     */
    public Collection<MaskViewProperty> textRules;

    /**
     * Stores rules related to components content (image) if any, could be null if no such rules set
     */
    public Collection<MaskViewProperty> imageRules;

    /**
     * Stores common rules, could be null if no common rules set
     */
    public Collection<MaskViewProperty> contentRules;

    /**
     * Stores mask rules, could be null if no such rules set
     */
    public Collection<MaskViewProperty> maskRules;

    /**
     * Constructs new builder with a specified screen name applied
     *
     * @param screenName - a name of the screen
     */
    public ScreenRulesBuilder(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Applies needed rules and builds actual {@link MaskResolver} instance to be returned
     *
     * @return built instance of the {@link MaskResolver}
     */
    public MaskResolver build() {
        // Validated at build time rather than in the constructor, so the name may be reassigned
        // before building.
        if (TextUtils.isEmpty(screenName)) {
            log.log('s', "Try set SensitiveScreenRules with empty name");
            throw new IllegalArgumentException("screen name can't by empty");
        }
        // set textRules
        addRules(textRules);
        // set imageRules
        addRules(imageRules);
        // set rules for common case
        addRules(contentRules);
        // set mask rules
        addRules(maskRules);
        // The resolver is built from this builder itself, so it sees the accumulated rules and
        // flags.
        return new MaskResolver(this);
    }

    /**
     * Updates flags indicating if some of the given rules has a selector or selector parts set.
     */
    public void updateFlags(final ArrayList<MaskViewProperty> builderRules) {
        if ( !hasTextRules ) {
            boolean textFound = false;
            for (final MaskViewProperty property : builderRules) {
                if (!TextUtils.isEmpty(property.selector)) {
                    textFound = true;
                    break;
                }
            }
            hasTextRules = textFound;
        }
        if ( !hasImageRules ) {
            boolean textFound = false;
            for (final MaskViewProperty property : builderRules) {
                // The image flag is driven by selector parts, not by image content.
                if (!com.google.firebase.b.m(property.selectorParts)) {
                    textFound = true;
                    break;
                }
            }
            hasImageRules = textFound;
        }

    }
}
