package com.soltefen.mobile;

import android.text.TextUtils;

import com.soltefen.mobile.event.KeyTimestamp;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Tracks the current screen (activity, its fragments and an explicit screen name) and the history
 * of entered screens, and holds the screens excluded from recording.
 */
public final class ScreenInfo {

    public static final Logger LOGGER = LoggerFactory.getLogger(ScreenInfo.class);

    public boolean excludeAllScreens;
    public HashSet<String> excludedScreens = new HashSet<>();
    public boolean matchAnyFragment;
    /** a screen entered less than this many ms ago is still the current one, not the previous */
    public long prevScreenThreshold = 1000L;
    public List<KeyTimestamp> screenHistory = Collections.synchronizedList(new ArrayList<KeyTimestamp>());

    private volatile ScreenInfoData current = new ScreenInfoData(null, null, null);

    public ScreenInfoData getCurrent() {
        return current;
    }

    /**
     * A new activity screen: its fragments start empty.
     */
    public synchronized void setCurrentScreen(String screenName) {
        current = new ScreenInfoData(screenName, null, null);
        screenHistory.add(new KeyTimestamp(screenName, System.currentTimeMillis()));
    }

    /**
     * A fragment shown on the current activity screen.
     */
    public synchronized void addFragment(String fragmentName) {
        ScreenInfoData data = current;
        List<String> fragments = new ArrayList<>(data.fragments);
        fragments.remove(fragmentName);
        fragments.add(fragmentName);
        current = new ScreenInfoData(data.activityName, fragments, data.screenName);
        screenHistory.add(new KeyTimestamp(fragmentName, System.currentTimeMillis()));
    }

    public static final class ScreenInfoData {
        public final String activityName;
        public final List<String> fragments;
        public final String screenName;

        public ScreenInfoData(String activityName, List<String> fragments, String screenName) {
            this.activityName = activityName;
            this.fragments = fragments != null ? fragments : Collections.<String>emptyList();
            this.screenName = screenName;
        }

        /**
         * The explicit screen name, else the last fragment, else the activity.
         */
        public String getScreenName() {
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            }
            if (!fragments.isEmpty()) {
                return fragments.get(fragments.size() - 1);
            }
            return activityName;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ScreenInfoData)) {
                return false;
            }
            ScreenInfoData other = (ScreenInfoData) o;
            return TextUtils.equals(activityName, other.activityName) && fragments.equals(other.fragments)
                    && TextUtils.equals(screenName, other.screenName);
        }

        @Override
        public int hashCode() {
            return (activityName + fragments + screenName).hashCode();
        }

        @Override
        public String toString() {
            return getScreenName();
        }
    }
}
