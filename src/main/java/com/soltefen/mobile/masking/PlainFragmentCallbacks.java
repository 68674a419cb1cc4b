/*
 * Mirrors the AndroidX callbacks for platform android.app fragments. Lifecycle callbacks are
 * filtered, turned into screen names or ViewState snapshots, and passed to a
 * FragmentEventDispatcher. Each callback drops null fragments first, then fragments of
 * excludedType, before doing any work. The platform FragmentLifecycleCallbacks class exists only
 * from API level 26; the NewApi suppression silences lint and adds no runtime version check.
 * createEvent fills the same two properties as the AndroidX version, but tests the class name
 * against a fixed prefix.
 */
package com.soltefen.mobile.masking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import com.soltefen.mobile.ViewIdentified;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.util.SdkUtils;

import java.util.Map;

/**
 * This class provides a simple is-a implementation for FragmentLifecycleCallbacks.
 */
@SuppressLint("NewApi")
public final class PlainFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    public final FragmentEventDispatcher dispatcher;
    /**
     * Since the constructor sets this to null, no fragment counts as excluded.
     */
    public final Class<?> excludedType;

    public PlainFragmentCallbacks(FragmentEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.excludedType = null;
    }

    /**
     * Returns null only for a null fragment; otherwise missing activity, window or view values go
     * into the ViewState as null.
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
        // Left at -1 unless the fragment implements ViewIdentified with a positive id.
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
        // Both keys go into the ViewState's own properties map. For isSystemComponent,
        // android.app.DialogFragment yields true and com.example.HomeFragment yields false.
        Map<String, Object> properties = viewState.properties;
        properties.put("flutterViewId", flutterViewId);
        // For platform fragments the system-component check is a fixed "android" prefix, not a
        // computed root package: framework fragments and AndroidX's headless ones (ReportFragment).
        properties.put("isSystemComponent", fragment.getClass().getName().startsWith("android"));
        return viewState;
    }

    /**
     * Returns false when excludedType is null or the fragment is not an instance of it, and a null
     * fragment also gives false. Any Throwable from the check becomes false, so the check never
     * aborts a callback.
     */
    public boolean isExcluded(Fragment f) {
        try {
            return excludedType != null && excludedType.isInstance(f);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        if (f == null) {
            return;
        }
        if (isExcluded(f)) {
            return;
        }
        String fragmentName = SdkUtils.screenName(f);
        dispatcher.notifyCreated(fragmentName);
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }
        if (isExcluded(f)) {
            return;
        }
        String fragmentName = SdkUtils.screenName(f);
        dispatcher.notifyStarted(fragmentName);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }
        if (isExcluded(f)) {
            return;
        }
        ViewState viewState = createEvent(f);
        if (viewState != null) {
            dispatcher.notifyResumed(viewState);
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (f == null) {
            return;
        }
        if (isExcluded(f)) {
            return;
        }
        ViewState viewState = createEvent(f);
        if (viewState != null) {
            String fragmentName = SdkUtils.screenName(f);
            dispatcher.notifyPaused(fragmentName, viewState);
        }
    }

    @Override
    public String toString() {
        return "Northwind Plain Fragment Lifecycle Callbacks";
    }
}
