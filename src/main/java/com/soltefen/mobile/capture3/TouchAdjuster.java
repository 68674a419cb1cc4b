/*
 * Rewrites event coordinates in place so they are relative to the app's root view, and records the
 * size the app is drawn at. For a touch, the window state from the ViewStackManager picks the
 * correction: a popup touch is offset by the popup root's visible top-left corner, and an activity
 * touch, along with its gesture points, is shifted by the offset between the root and the anchor
 * view. Every non-Debug event then writes renderResolution, taken from the activity plugin view's
 * bounds when the event is attached to one and from the root view's visible bounds otherwise. For
 * touches on such a plugin view, the location and the first request point are finally scaled to
 * the visible bounds.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.GestureDetails;
import com.soltefen.mobile.GestureSample;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.PluginViewData;
import com.soltefen.mobile.event2.PluginViewRegistry;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackListener;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.view.ViewUtils;

/**
 * Adjusts touch locations of activities and popup windows to the root view, scales touches
 * on a plugin activity view to the visible bounds and reports the render resolution.
 */
public final class TouchAdjuster extends BaseProcessor {
    public static final Logger logger = LoggerFactory.getLogger(TouchAdjuster.class);
    /**
     * Source of the root view and the current window state, read on every event.
     */
    public final ViewStackManager pluginBridge;
    /**
     * Receives the renderResolution attribute as a JSON point of width and height.
     */
    public final AppInfo renderSizeReporter;

    public TouchAdjuster(ValueResolver resolver) {
        super(resolver);

        pluginBridge = (ViewStackManager) resolver.resolve(2);
        renderSizeReporter = (AppInfo) resolver.resolve(13);
    }

    @Override
    public final HandleResult process(final EventInfo eventInfo, final EventType type) {
        // Debug events leave both the coordinates and the render size untouched.
        if (EventType.Debug == type) {
            //do nothing, No Touch adjustment need to be performed.
            return HandleResult.Processed;
        }
        ViewStackManager pluginBridge = this.pluginBridge;
        final View rootView = pluginBridge.getRootView();
        ViewStackListener.WindowType currentState = pluginBridge.getCurrentState();

        if (EventType.Touch == type) {
            switch (currentState) {

                case Popup: {
                    final View popupWindowRoot = eventInfo.anchorView;
                    // With no popup root the touch keeps its raw location, but the render size
                    // step below still runs.
                    if (popupWindowRoot == null) {
                        logger.log('w', "Root view for popup window is null!");
                        break;
                    }
                    Rect importanceRect = ViewUtils.getVisibleBounds(popupWindowRoot);
                    // Example: a popup root whose visible bounds start at (100, 200) turns a touch
                    // at (10, 20) into (110, 220); the Point in the event is changed in place.
                    Point adjustTo = new Point(importanceRect.left, importanceRect.top);

                    Point location = eventInfo.position;
                    location.x = adjustTo.x + location.x;
                    location.y = adjustTo.y + location.y;
                    break;
                }

                case Activity: {
                    final View view = eventInfo.anchorView;
                    if (view != null) {
                        Rect calculatedRect = ViewUtils.getVisibleBounds(rootView);
                        Rect visibleRect = ViewUtils.getVisibleBounds(view);

                        // Update Location.
                        Point locationEventPoint = eventInfo.position;
                        // Shifts the location from root view coordinates to the anchor view's
                        // visible bounds; with no anchor view nothing is adjusted.
                        adjustTouchLocation(locationEventPoint, calculatedRect, visibleRect);
                        // Update Request and Stats

                        ActionType actionType = eventInfo.eventSource;
                        if (actionType == null) {
                            // no action source, so no gesture points to adjust
                            break;
                        }

                        // Gesture points are adjusted only for category 1. Request and stats
                        // points are both cast to GestureCoordinates and read with the same index,
                        // so stats must hold at least as many points as the request count.
                        if (1 == actionType.category) {
                            GestureSample requestCoordinates = eventInfo.requestInfo;
                            GestureSample statsCoordinates = eventInfo.stats;

                            for (int i = 0; i < ((GestureDetails.GestureCoordinates) requestCoordinates).count; i++) {

                                Point locationRequestPoint = ((GestureDetails.GestureCoordinates) requestCoordinates).points[i];
                                Point locationStatsPoint = ((GestureDetails.GestureCoordinates) statsCoordinates).points[i];

                                if (i > 0) { // first location is duplicated to location
                                    adjustTouchLocation(locationRequestPoint, calculatedRect, visibleRect);
                                }
                                // Every stats point is shifted, including the first.
                                adjustTouchLocation(locationStatsPoint, calculatedRect, visibleRect);
                            }
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }

        PluginViewRegistry pluginViews = eventInfo.getHelper();
        boolean isActivityPod = eventInfo.attached && pluginViews.registeredType == 1;
        Rect visibleBounds = ViewUtils.getVisibleBounds(rootView);
        Rect activityPodBounds = null;
        if (isActivityPod) {
            PluginViewData pluginView = pluginViews.findByType("F-Plugin_Activity");
            if (pluginView != null) {
                activityPodBounds = pluginView.bounds;
            }
        }
        // Falls back to the root view's visible bounds when the event is not an attached activity
        // plugin or no F-Plugin_Activity view is registered.
        if(activityPodBounds == null)
            activityPodBounds = visibleBounds;

        // Empty bounds write nothing and only log an error.
        if(activityPodBounds.isEmpty()) {
            logger.log('e', "Cant update render size root view is null");
        }else{
            renderSizeReporter.putAttribute("renderResolution", renderSizeReporter.attributes,
                    JsonUtils.toJson(new Point(activityPodBounds.width(), activityPodBounds.height())));
        }

        // Scaling runs whatever the window state was, and only when both rects have area, which
        // also keeps each divisor above zero.
        if (isActivityPod && (EventType.Touch == type) && !visibleBounds.isEmpty() && !activityPodBounds.isEmpty()) {
                // scale the touch point from the plugin view bounds to the visible bounds.
                logger.log('d', "Adjusting ActivityPod visibleBounds Width:%d, Height:%d)", visibleBounds.width(), visibleBounds.height());
                logger.log('d', "Adjusting pluginViewPos visibleBounds Width:%d, Height:%d)", activityPodBounds.width(), activityPodBounds.height());
                //adjust location
                Point location = eventInfo.position;
                int locationX = location.x;
                // Float division keeps the ratio exact: with visible width 1080 and plugin width
                // 540, x 100 becomes 200, while integer division would turn a ratio like 1080 /
                // 1000 into 1.
                int adjustedX = Math.round(locationX * ((visibleBounds.width() / (float)activityPodBounds.width())));
                int locationY = location.y;
                int adjustedY = Math.round(locationY * ((visibleBounds.height() / (float)activityPodBounds.height())));
                logger.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", location.x, location.y, adjustedX, adjustedY);
                location.x = adjustedX;
                location.y = adjustedY;

                //adjust first request location
            GestureDetails.GestureCoordinates statsCoordinates = (GestureDetails.GestureCoordinates)eventInfo.requestInfo;
            // first location is duplicated to location
            Point firstLocation = statsCoordinates.points[0];
            // Reference comparison: when the first request point is the same Point object as the
            // location it was already scaled above, and scaling it again would double the change.
            if(firstLocation != location){
                locationX = firstLocation.x;
                adjustedX = Math.round(locationX * ((visibleBounds.width() / (float) activityPodBounds.width())));
                locationY = firstLocation.y;
                adjustedY = Math.round(locationY * ((visibleBounds.height() / (float) activityPodBounds.height())));
                logger.log('d',"Adjusting getFirstLocation from (%d, %d) to (%d, %d)",firstLocation.x,firstLocation.y,adjustedX,adjustedY);
                firstLocation.x = adjustedX;
                firstLocation.y = adjustedY;
            }

        }
        
        return HandleResult.Processed;
    }

    // Shifts the touch location by the offset between the top-left corners of both rects.
    public static void adjustTouchLocation(Point touchLocation, Rect fromRect, Rect toRect) {
        // Example: fromRect at left 0, top 50 and toRect at left 30, top 80 move (5, 5) to (35,
        // 35); the Point is changed in place, so every holder of it sees the new values.
        int origX = touchLocation.x;
        int adjustedX = origX + (toRect.left - fromRect.left);
        int origY = touchLocation.y;
        int adjustedY = origY + (toRect.top - fromRect.top);
        logger.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", origX, touchLocation.y, adjustedX, adjustedY);
        touchLocation.x = adjustedX;
        touchLocation.y = adjustedY;
    }
}
