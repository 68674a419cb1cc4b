package com.soltefen.mobile.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.ActivityLifecycleListener;
import com.soltefen.mobile.masking.ActivityScreenListener;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.D.ViewTraverser.ViewVisitor;
import com.soltefen.mobile.D.ViewTraverser.VisitResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ViewAdapterRegistry implements ViewMatcher, ActivityScreenListener, ActivityLifecycleListener, QueryRule {
    public static final Logger logger = LoggerFactory.getLogger(ViewAdapterRegistry.class);
    public ArrayList<ViewFilter> adapters;
    public ViewScanVisitor visitor;

    @Override
    public boolean adapt(View view) {
        // Only the first filter that supports the class is used, so adapter order in the list
        // decides precedence.
        Class<?> klass = view.getClass();
        ViewFilter matchingFilter = null;
        for (ViewFilter filter : adapters) {
            if (filter.supports(klass)) {
                matchingFilter = filter;
                break;
            }
        }
        boolean adapted = matchingFilter != null && matchingFilter.adapt(view);
        if (adapted) {
            logger.log('i', "view adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
        }
        return adapted;
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.ADAPTER_KEYS;
    }

    @Override
    public void onScreenEntered(Activity activity, String stackName) {
        logger.log('d', "onActivityAppear");
    }

    @Override
    public void onScreenExited(Activity activity, String stackName) {
    }

    /**
     * Flushes pending text of the currently focused view through the first matching filter;
     * nothing happens when no view has focus.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        View newView = activity.getCurrentFocus();
        if (newView == null) {
            return;
        }
        Class<?> klass = newView.getClass();
        ViewFilter matchingFilter = null;
        for (ViewFilter filter : adapters) {
            if (filter.supports(klass)) {
                matchingFilter = filter;
                break;
            }
        }
        if (matchingFilter != null) {
            matchingFilter.flushFocus(newView);
        }
    }

    @Override
    public void applyConfiguration(Configuration config) {
        List excludedActions = (List) config.getValue(Collections.emptyList(), "excludedActions");
        Set lookupSet = ConfigManager.toLookupSet(excludedActions);
        // Excluding SetText removes every EditTextAdapter, so text fields are no longer
        // instrumented after this configuration.
        if (lookupSet.contains(ActionType.SetText)) {
            for (Iterator iterator = adapters.iterator(); iterator.hasNext(); ) {
                ViewFilter next = (ViewFilter) iterator.next();
                if (next instanceof EditTextAdapter) {
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    /**
     * On resume, the whole window tree is walked breadth first so the activity's views get
     * adapted; non-ViewGroup roots are skipped.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        Window window = activity.getWindow();
        View rootView = null;
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                rootView = decorView.getRootView();
            }
        }
        if (rootView instanceof ViewGroup) {
            logger.log('i', "begin views scanning started at %d", System.currentTimeMillis());
            new ViewTraversal.BreadthFirstWalker<View>().walk(rootView, visitor);
            logger.log('i', "view scanning ended at %d", System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Unlike adapt, every supporting filter is applied to the view, and traversal always continues
     * into children.
     */
    public final class ViewScanVisitor extends ViewVisitor {
        @Override
        public VisitResult visit(View view) {
            Class<?> klass = view.getClass();

            for (ViewFilter filter : adapters) {
                boolean supports = filter.supports(klass);
                if (supports) {
                    boolean adapted = filter.adapt(view);
                    if (adapted) {
                        logger.log('i', "View adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
                    }
                }

            }
            return VisitResult.Continue;
        }
    }
}
