/*
 * Turns AndroidX fragment lifecycle callbacks into calls on a shared FragmentEventDispatcher.
 * Created and started events send only the fragment's screen name. Resumed and paused events first
 * build a ViewState snapshot through createEvent, which records the host activity class, the
 * fragment's root view, the window's decor view and two extra properties. The static rootPackage,
 * filled once when the class loads, lets createEvent mark fragments from the fragment library's
 * own top-level package as system components. Null fragments are dropped before anything is
 * dispatched.
 */
package com.soltefen.mobile.masking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltefen.mobile.ViewIdentified;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.util.SdkUtils;

import java.util.Map;

/**
 * Selectively track specific methods from FragmentLifecycleCallbacks.
 */
public final class AndroidXFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public final FragmentEventDispatcher dispatcher;

    /**
     * Stays null if the package lookup finds nothing, and then every fragment is reported as not a
     * system component.
     */
    public static String rootPackage;
    static {
        // root package of the androidx fragment library, used to flag system fragments
        Package androidxFragmentPackage = Fragment.class.getPackage();
        if (androidxFragmentPackage != null) {
            String fullPackageName = androidxFragmentPackage.getName();
            // Keeps the first dot-separated segment: "androidx.fragment.app" splits into three
            // parts, and part 0 is kept.
            String[] packageParts = fullPackageName.split("\\.");
            if (packageParts.length > 0) {
                rootPackage = packageParts[0]; // androidx
            }
        }
    }

    public AndroidXFragmentCallbacks(FragmentEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns null only for a null fragment. For any other fragment, each piece that is missing
     * because the fragment has no activity, window or view goes into the ViewState as null.
     */
    public static ViewState createEvent(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        Activity activity = null;
        if (fragment.getActivity() != null) {
            activity = fragment.getActivity();
        }
        Class activityClass = null;
        if (activity != null) {
            activityClass = activity.getClass();
        }

        View rootView = fragment.getView();
        View windowView = null;
        if (fragment.getActivity() != null && fragment.getActivity().getWindow() != null) {
            windowView = fragment.getActivity().getWindow().getDecorView();
        }

        // flutter's view id
        int flutterViewId = -1;
        // Stays -1 unless the fragment implements ViewIdentified and reports a positive id; an id
        // of 0 also leaves -1.
        if (fragment instanceof ViewIdentified) {
            ViewIdentified viewIdentified = (ViewIdentified) fragment;
            if (viewIdentified.getViewId() > 0) {
                flutterViewId = viewIdentified.getViewId();
            }
        }

        String fragmentName = SdkUtils.screenName(fragment);
        SdkUtils.screenName(activity);
        ViewState viewState = new ViewState(
                activityClass,
                fragmentName,
                windowView,
                rootView
        );
        Map<String, Object> properties = viewState.properties;
        properties.put("flutterViewId", flutterViewId);
        String fragmentClassName = fragment.getClass().getName();
        // Prefix match on the full class name: with rootPackage "androidx",
        // androidx.fragment.app.DialogFragment gives true and com.example.HomeFragment gives
        // false.
        properties.put("isSystemComponent", rootPackage != null ? fragmentClassName.startsWith(rootPackage) : false);
        return viewState;
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment fragment, Bundle savedInstanceState) {
        if (fragment == null) {
            return;
        }

        String fragmentName = SdkUtils.screenName(fragment);
        dispatcher.notifyCreated(fragmentName);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        ViewState viewState = createEvent(fragment);
        if(viewState!=null){
            // The paused event passes the name separately from the ViewState, while notifyResumed
            // reads the name from the ViewState itself.
            String fragmentName = SdkUtils.screenName(fragment);
            dispatcher.notifyPaused(fragmentName,viewState);
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        ViewState viewState = createEvent(fragment);
        if(viewState!=null){
            dispatcher.notifyResumed(viewState);
        }
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        String fragmentName = SdkUtils.screenName(fragment);
        dispatcher.notifyStarted(fragmentName);
    }

    @Override
    public String toString() {
        return "Northwind androidX Fragment Lifecycle Callbacks";
    }
}
