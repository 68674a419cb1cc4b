/*
 * Detects when an activity, a fragment or a window callback's root view has been laid out, and
 * fans that out to registered subscribers. Each kind has a single current listener slot.
 * Monitoring a new screen dismisses the still-active previous listener of the same kind before
 * registering a new OnGlobalLayoutListener. Activity and fragment listeners fire once: on their
 * first layout pass they unregister themselves and then notify subscribers. The window listener
 * stays registered and notifies subscribers on every pass. applyConfiguration supplies the screens
 * treated as less significant, which cannot displace an active fragment listener.
 */
package com.soltefen.mobile.hook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.ActivityScreenListener;
import com.soltefen.mobile.masking.FragmentListener;
import com.soltefen.mobile.masking.NameListener;
import com.soltefen.mobile.scheduling.FatalTaskException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.util.SdkUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitoring the activity is loaded.
 */
public final class LoadEventMonitor implements QueryRule {

    public static final Logger logger = LoggerFactory.getLogger(LayoutListener.class);

    /**
     * Holds subscribers cast to ActivityScreenListener at dispatch. Copy-on-write lets subscribers
     * be added or removed while a dispatch iterates over a snapshot.
     */
    public final CopyOnWriteArrayList activityLoadListeners;
    /**
     * Holds the FragmentListener subscribers that FragmentLayoutListener notifies, not activity
     * subscribers.
     */
    public final CopyOnWriteArrayList activityLoadedTasks;
    public final CopyOnWriteArrayList windowListeners;
    /**
     * Starts empty, so until configuration arrives no fragment is treated as less significant.
     */
    public Collection<String> lessSignificantScreens;
    /**
     * Each of these three fields holds one listener per kind. A new monitor call overwrites it,
     * and it may still refer to an inactive listener that has already fired.
     */
    public FragmentLayoutListener fragmentListener;
    public ActivityLayoutListener activityListener;
    public WindowCallbackListener windowListener;

    public LoadEventMonitor() {
        lessSignificantScreens = Collections.emptySet();
        activityLoadListeners = new CopyOnWriteArrayList();
        activityLoadedTasks = new CopyOnWriteArrayList();
        windowListeners = new CopyOnWriteArrayList();
    }

    /**
     * A previous listener that already fired is inactive and is simply replaced. Only one that is
     * still waiting for layout gets dismissed and logged.
     */
    public final void monitorActivity(Activity activity) {
        String activityName = SdkUtils.screenName(activity);
        if (activityListener != null && activityListener.active) {
            activityListener.dismiss();
            logger.log('w', "Dismissing previous activity loaded event %s in favour of %s",
                    activityListener.screenName, activityName);
        }
        activityListener = new ActivityLayoutListener(activity.getWindow().getDecorView(), activity);
    }

    /**
     * Uses the same replace-and-dismiss rule as monitorActivity, but the listener is attached to
     * the given root view under the given name.
     */
    public final void monitorWindowCallback( View rootView, String windowCallbackName) {
        if (windowListener != null && windowListener.active) {
            windowListener.dismiss();
            logger.log('w', "Dismissing previous window callback resumed event %s in favour of %s",
                    windowListener.screenName, windowCallbackName);
        }
        windowListener = new WindowCallbackListener(rootView, windowCallbackName);
    }

    /**
     * Monitoring the Fragment is loaded.
     */
    public final void monitorFragment(String screenName, ViewState fragmentResumeEvent) {
        // When an active fragment listener exists and the new screen is in lessSignificantScreens,
        // a FatalTaskException is thrown. The current listener stays in place and no new one is
        // created. Otherwise the old listener is dismissed. The new event's properties record the
        // dismissed screen under "dismissedScreen", so subscribers can tell which load was cut
        // short.
        if (fragmentListener != null && fragmentListener.active) {
            if (lessSignificantScreens.contains(screenName)) {
                logger.log('w',
                        "Discarding fragment load event for fragment %s as it's configured as less significant screen and there is already an active fragment: %s",
                        screenName,
                        fragmentListener.screenName);
                throw new FatalTaskException(
                        androidx.activity.l.f("Discarding fragment ", screenName,
                                " Monitor as it tries to override a more significant screen")
                );
            }
            final FragmentLayoutListener tmp = fragmentListener;
            if (tmp != null && tmp.active) {
                tmp.dismiss();
                logger.log('w', "Dismissing previous fragment resumed event %s in favour of %s",
                        fragmentListener.screenName, screenName);
                fragmentResumeEvent.properties.put("dismissedScreen", fragmentListener.screenName);
            }
        }
        fragmentListener = new FragmentLayoutListener(screenName, fragmentResumeEvent);
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.DEFAULT_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration configuration2) {
        // Replaces the whole set on every configuration update, and falls back to an empty set
        // when the key is absent.
        lessSignificantScreens = configuration2.getCollection("lessSignificantScreens", Collections.emptySet());
    }

    /**
     * Registers itself on the view's tree observer during construction and counts as active from
     * then on. Each subclass provides its own dismiss, which unregisters it and clears active.
     */
    public abstract static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final String screenName;
        public View rootView;
        public boolean active;

        public LayoutListener(View rootView, String screenName) {
            this.rootView = rootView;
            this.screenName = screenName;
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            active = true;
        }
    }
    public final class FragmentLayoutListener extends LayoutListener {

        public ViewState fragmentEvent;

        public FragmentLayoutListener(String screenName, ViewState fragmentEvent) {
            // The fragment event's view is where the listener is attached, so it must be non-null
            // when the listener is built.
            super(fragmentEvent.view, screenName);
            this.fragmentEvent = fragmentEvent;
            logger.log('d', "Added FragmentLayoutMonitor for Fragment %s", screenName);
        }

        /**
         * removeOnGlobalLayoutListener only exists from API level 16.
         */
        @TargetApi(16)
        public final void dismiss() {
            String screenName = this.screenName;
            try {
                logger.log('d', "removing listener from fragment %s", screenName);
                if (this.rootView != null && this.rootView.getViewTreeObserver() != null) {
                    logger.log('d', "dismissing GlobalLayoutListener from fragment %s", screenName);
                    this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Dropping the view and event references means a dismissed listener no longer
                // holds the fragment's views.
                this.rootView = null;
                this.active = false;
                this.fragmentEvent = null;
            } catch (Throwable error) {
                logger.logException('e', "Unexpected error", error);
            }
        }

        @Override
        public final void onGlobalLayout() {
            logger.log('d', "Window layout is visible for window %s", screenName);

            // These are copied before dismiss, because dismiss nulls fragmentEvent and subscribers
            // still need it.
            String screenName = this.screenName;
            ViewState fEvent = this.fragmentEvent;
            // Dismiss fragment loaded listener's while at it
            dismiss();
            // Go over listeners of fragment loaded and pass an event Object each
            for (FragmentListener listener : (CopyOnWriteArrayList<FragmentListener>) activityLoadedTasks) {
                // Each subscriber gets its own try block, so one that throws does not stop the
                // others from being notified.
                try {
                    listener.onVisibilityChanged(screenName, fEvent);
                    logger.log('d', "report activity loaded task for activity %s to be processed by %s",
                            screenName, listener);
                } catch (Throwable error) {
                    logger.logException('s', "Unexpected error for activity %s to be processed by %s ",
                            error, screenName, listener);
                }
            }
        }
    }

    public final class ActivityLayoutListener extends LayoutListener {
        public Activity activity;

        public ActivityLayoutListener(View rootView, Activity activity) {
            // Climbs from the given view to its top-most root, so layout of the whole window
            // triggers the listener.
            super(rootView.getRootView(), SdkUtils.screenName(activity));
            this.activity = activity;
        }

        @TargetApi(16)
        public final void dismiss() {
            String screenName = this.screenName;
            try {
                logger.log('d', "removing listener from window of activity %s", screenName);
                if (this.rootView != null && this.rootView.getViewTreeObserver() != null) {
                    logger.log('d', "dismissing GlobalLayoutListener from window of activity %s", screenName);
                    this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                this.rootView = null;
                this.active = false;
                this.activity = null;
            } catch (Throwable error) {
                logger.logException('e', "Unexpected error", error);
            }
        }

        @Override
        public final void onGlobalLayout() {
            // Get activity and screen name from instance fields
            String screenName = this.screenName;
            // The activity is captured before dismiss nulls the field, so subscribers still
            // receive it.
            Activity activity = this.activity;
            // Dismiss activity loaded listener while at it
            dismiss();

            // Go over listeners of activity loaded and pass an Activity Object each
            for (ActivityScreenListener listener : (CopyOnWriteArrayList<ActivityScreenListener>) activityLoadListeners) {
                try {
                    listener.onScreenEntered(activity, screenName);
                } catch (Throwable error) {
                    logger.logException('s', "Unexpected error for activity %s to be processed by %s ",
                            error, screenName, listener);
                }
            }
        }
    }

    public final class WindowCallbackListener extends LayoutListener {
        public WindowCallbackListener(View rootView, String actualWindowCallbackClassName) {
            super(rootView, actualWindowCallbackClassName);
        }

        @TargetApi(16)
        public final void dismiss() {
            String actualWindowCallbackClassName = this.screenName;
            try {
                logger.log('d', "removing listener from WindowCallbackHookChecker %s", actualWindowCallbackClassName);
                if (this.rootView != null && this.rootView.getViewTreeObserver() != null) {
                    logger.log('d', "dismissing GlobalLayoutListener from WindowCallbackHookChecker %s", actualWindowCallbackClassName);
                    this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                this.rootView = null;
                this.active = false;
            } catch (Throwable error) {
                logger.logException('e', "Unexpected error", error);
            }
        }

        /**
         * Fires on each global layout pass of the root view until monitorWindowCallback dismisses
         * it in favour of a new one.
         */
        @Override
        public final void onGlobalLayout() {
            logger.log('d', "Window layout is visible for window %s", screenName);
            String actualWindowCallbackClassName = this.screenName;
            // Go over root views listeners and inform them one by one;
            // this listener stays registered afterwards

            for (NameListener nameListener : (CopyOnWriteArrayList<NameListener>) windowListeners) {
                try {
                    nameListener.onNameChanged(actualWindowCallbackClassName);
                    logger.log('d', "on rootview changes detected and transmited for check if window is hooked");
                } catch (Throwable error) {
                    logger.logException('s', "Unexpected error for window listener %s to be processed by %s ",
                            error, actualWindowCallbackClassName, nameListener);
                }
            }
        }
    }

}
