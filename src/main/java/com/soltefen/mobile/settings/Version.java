/*
 * Parses dotted version strings into integer parts and orders them numerically part by part,
 * treating missing trailing parts as zero so that equals and hashCode agree with compareTo. The
 * text is kept as given for display.
 */
package com.soltefen.mobile.settings;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version
implements Comparable<Version> {
    public final String text;
    public final Integer[] parts;
    public static final Pattern DIGITS_PATTERN = Pattern.compile("[0-9]+");

    /**
     * Numbers are converted with toString, so Integer 3 becomes "3" and Double 2.5 becomes "2.5";
     * any other type fails the Number cast.
     */
    public static Version parse(Object object) {
        return object instanceof String ? new Version((String) object) : new Version(((Number) object).toString());
    }

    public Version(String text) {
        String[] segments = text.split(Pattern.quote("."));
        this.text = text;
        int length = segments.length;
        this.parts = new Integer[length];
        // A string without dots is parsed whole, so "3" gives [3] but "3a" throws
        // NumberFormatException instead of being scanned for digits.
        if (length == 1) {
            this.parts[0] = Integer.parseInt(segments[0]);
            return;
        }
        // Each dotted segment keeps its first digit run, so "1.10-beta3.rc" gives [1, 10, 0]; a
        // segment with no usable digits becomes 0.
        for (int i = 0; i < segments.length; i++) {
            Matcher matcher = DIGITS_PATTERN.matcher(segments[i]);
            // take the first run of digits that fits into an int
            while (matcher.find()) {
                String digits = matcher.group(0);
                try {
                    this.parts[i] = Integer.parseInt(digits);
                } catch (NumberFormatException e) {
                    continue;
                }
                break;
            }
            if (this.parts[i] == null) {
                this.parts[i] = 0;
            }
        }
    }

    @Override
    public final int compareTo(Version version) {
        Integer[] parts = this.parts;
        Integer[] longer = version.parts;
        int common;
        int sign;
        // The longer array ends up in longer, and sign records whether it belongs to this version
        // (1) or the other (-1).
        if (parts.length >= longer.length) {
            common = longer.length;
            longer = parts;
            sign = 1;
        } else {
            common = parts.length;
            sign = -1;
        }
        int index;
        for (index = 0; index < common; index++) {
            if (parts[index] > version.parts[index]) {
                return 1;
            }
            if (parts[index] < version.parts[index]) {
                return -1;
            }
        }
        // the longer version is greater only if one of its extra parts is not zero
        for (; index < longer.length; index++) {
            if (longer[index] != 0) {
                return sign;
            }
        }
        // For example 1.2.0 against 1.2 gives 0, 1.2.1 against 1.2 gives 1, and 1.2 against 1.2.1
        // gives -1.
        return 0;
    }

    @Override
    public final boolean equals(Object object) {
        return object instanceof Version && this.compareTo((Version) object) == 0;
    }

    @Override
    public final int hashCode() {
        Integer[] integerArray = this.parts;
        // trailing zero parts do not affect equality, so they must not affect the hash
        int length = integerArray.length;
        while (length > 0 && integerArray[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(integerArray, length));
    }

    /** the version as it was written, as it is reported */
    @Override
    public final String toString() {
        return text;
    }
}
