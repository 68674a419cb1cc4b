/*
 * Holds one configured URL rule: the substring to match, a type label, and the request and
 * response criteria lists, either of which may be null. Each RuleCriteria keeps its attribute
 * names and its path both as strings and as byte arrays.
 */
package com.soltefen.mobile.capture3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;

public final class ThirdPartyRule {
    public final String urlMatcher;
    public final String type;
    public final Collection<RuleCriteria> requests, responses;

    public ThirdPartyRule(String urlMatcher, String type, ArrayList requests, ArrayList responses) {
        this.urlMatcher = urlMatcher;
        this.type = type;
        this.requests = requests;
        this.responses = responses;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "type=%s, urlMatcher=%s, requests=%s, responses=%s",
                type, urlMatcher, requests, responses);
    }

    public static final class RuleCriteria {
        public final String id;
        public final HashSet<String> attributes;
        /**
         * Byte arrays use identity equality, so this set keeps one entry per attribute string
         * given, even when two of the strings are equal.
         */
        public final HashSet<byte[]> attributeHashes;
        public final Stack<String> path;
        /**
         * Both stacks take the paths in the given order, so the last path element is on top and
         * index i refers to the same element in path and pathBytes.
         */
        public final Stack<byte[]> pathBytes;
        public RuleCriteria(String id, Collection<String> attributes, Collection<String> paths) {
            this.id = id;
            this.attributes = new HashSet<String>(attributes);
            this.attributeHashes = new HashSet<byte[]>(attributes.size());
            for(String attribute : attributes) {
                // getBytes uses the platform's default charset.
                attributeHashes.add(attribute.getBytes());
            }
            this.path = new Stack<String>();
            this.pathBytes = new Stack<byte[]>();
            if (null != paths) {
                for (String p : paths) {
                    pathBytes.add(p.getBytes());
                }
                path.addAll(paths);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "id=%s, attributes=%s, path=%s", id, attributes, path);
        }
    }
}
