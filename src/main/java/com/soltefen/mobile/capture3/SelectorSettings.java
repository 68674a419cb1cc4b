/*
 * Builds and caches one process-wide selector setting: a minimum number of anchors in a path and
 * an anchor priority list. fromConfig is synchronized and always returns the cached instance.
 * Defaults are created on the first call and kept when the config or its selector node is empty. A
 * non-empty selector node replaces the cache for every later caller.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.settings.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class SelectorSettings {

    public static SelectorSettings cached = null;
    public final int minimumAnchorsInPath;
    public final List<String> anchors;

    public SelectorSettings(int minimumAnchorsInPath, List<String> anchors) {
        this.minimumAnchorsInPath = minimumAnchorsInPath;
        this.anchors = anchors;
    }

    public synchronized static SelectorSettings fromConfig(Configuration config) {
        if (null == cached) {
            cached = new SelectorSettings(1,
                                            Arrays.asList("id", "hint", "content_description", "class_name"));
        }

        if (config == null || config.isEmpty())
            return cached;
        Configuration selectorSettings = config.getNode("selector");

        if (!selectorSettings.isEmpty()) {
            int minimumAnchorsInPath = selectorSettings.getNumber("minimumAnchorsInPath", 1).intValue();
            Collection anchorsPriority = selectorSettings.getCollection("anchorsPriority",
                    Arrays.asList("id", "hint", "content_description", "class_name"));

            // Anchors are lowercased and class_name is appended when missing; for example, ["ID",
            // "Hint"] becomes ["id", "hint", "class_name"].
            ArrayList<String> anchors = new ArrayList<>();
            for (String anchor : (Collection<String>) anchorsPriority) {
                anchors.add(anchor.toLowerCase());
            }
            if (!anchors.contains("class_name")) {
                anchors.add("class_name");
            }
            cached = new SelectorSettings(minimumAnchorsInPath, anchors);
        }
        return cached;
    }


    @Override
    public final String toString() {
        return "SelectorBuilderSettings{" +
                "minimumAnchorsInPath=" + minimumAnchorsInPath +
                ", anchors=" + anchors +
                '}';
    }
}
