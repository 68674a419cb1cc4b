/*
 * Adapts the EditText involved in an event through the ViewMatcher resolved at construction. For
 * View triggers it takes the view on top of the ViewStackManager. For Touch triggers it checks the
 * class recorded in event.frame, which ViewInfoProvider.process fills, and then adapts event.view,
 * so a touch that reaches here without a frame is treated as an error.
 */
package com.soltefen.mobile.capture3;

import android.view.View;
import android.widget.EditText;

import com.soltefen.mobile.adapters.ViewMatcher;
import com.soltefen.mobile.D.ViewInfo;
import com.soltefen.mobile.agent.ServiceConfig;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskExecutionException;

/**
 * Adapts EditText views that are touched or that hold the focus.
 */

public final class EditTextAdapter extends BaseProcessor {
    public static final String TAG = EditTextAdapter.class.getSimpleName();
    public static final Logger LOG = LoggerFactory.getLogger(EditTextAdapter.class);
    public final ViewStackManager activityTracker;
    public final ViewMatcher editAdapter;

    /**
     * True unless the configured pluginType equals "ReactNative"; process adapts the top view for
     * View triggers only while this holds.
     */
    public final boolean isReactNative;

    public EditTextAdapter(ValueResolver resolver, ViewStackManager activityTracker) {
        super(resolver);
        this.activityTracker = activityTracker;
        this.editAdapter = (ViewMatcher) resolver.resolve(8);
        Object plaftypeName = ((ServiceConfig) resolver.resolve(3)).getConfigValue("pluginType");
        this.isReactNative = !"ReactNative".equals(plaftypeName);
    }

    @Override
    public final HandleResult process(EventInfo event, EventType triggerType) {
        ViewMatcher matcher = editAdapter;
        switch (triggerType) {
            case View:
                if (isReactNative) {
                    final ViewStackManager activityStack =
                            this.activityTracker;
                    // Only the view of the top stack element is checked here, not event.view.
                    final View view = activityStack.peekTopElement().getView();
                    if (view instanceof EditText &&
                            matcher.adapt(view)) {
                        LOG.log('d', "successfully adapted edit text");
                    }
                }else{
                    LOG.log('d', "Avoid adapting focused view due to startup condition");
                }
                break;
            case Touch:
                final ViewInfo viewInfo = event.frame;
                if (viewInfo == null) {
                    LOG.log('e', "Event trigger is touch and view info is null, unexpected state...");
                    // Unlike every other path, a missing frame ends in an exception rather than a
                    // HandleResult.
                    throw new TaskExecutionException("View info for trigger method Touch is null");
                }

                // The class stored in the frame is tested, so subclasses of EditText match too;
                // event.view itself is then handed to the matcher.
                if (EditText.class.isAssignableFrom(viewInfo.viewClass)) {
                    LOG.log('d', "The touch action was preformed on an EditText View!");
                    if (matcher.adapt(event.view)) {
                        LOG.log('d', "successfully adapted edit text");
                    }
                }
        }
        // Every path that does not throw, including trigger types without a case, reports
        // Processed whether or not the adaptation succeeded.
        return HandleResult.Processed;
    }

    @Override
    public final String toString() {
        return TAG;
    }
}
