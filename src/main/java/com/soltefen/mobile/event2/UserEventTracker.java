/*
 * Turns device and UI callbacks (orientation changes, the back key, touches, and screen and
 * fragment visibility) into EventInfo records, runs each through a processor chain, and queues the
 * result on the event sink. The constructor registers one handler per dispatcher category and
 * hands each of them this tracker. dispatchEvent either schedules an EventWorker on the
 * TaskExecutor or runs it at once on the calling thread. The worker stamps a deadline, notifies
 * the frame listener, runs the chain, sets the source type and adds the event to the queue. Shared
 * mutable state is lastTouchTarget, used to drop repeated touches, and screenRenderDelayMs, which
 * configuration can change and which delays screen and fragment tasks.
 */
package com.soltefen.mobile.event2;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.ConfigUpdater;
import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.GestureDetails;
import com.soltefen.mobile.GestureSample;
import com.soltefen.mobile.Interactions.Observer;
import com.soltefen.mobile.masking.ActivityScreenListener;
import com.soltefen.mobile.masking.FragmentListener;
import com.soltefen.mobile.masking.FrameListener;
import com.soltefen.mobile.masking.OrientationListener;
import com.soltefen.mobile.masking.SimpleListener;
import com.soltefen.mobile.ScreenInfo;
import com.soltefen.mobile.capture3.BaseProcessor;
import com.soltefen.mobile.capture3.ChainLink;
import com.soltefen.mobile.capture3.HandlerChain;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.AgentComponents;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.EventSelector;
import com.soltefen.mobile.event.FatalExceptionHandler;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.scheduling.DispatchException;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.scheduling.TaskException;
import com.soltefen.mobile.hook.ViewDescriptor;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackListener;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.HashSet;

public final class UserEventTracker implements Observer.ObserverCallback, ActivityScreenListener, SimpleListener, OrientationListener, QueryRule, FragmentListener{

    public static final Logger logger = LoggerFactory.getLogger(UserEventTracker.class);


    /**
     * Supplies the start chain used by a normal worker run and the pre chain used only when
     * scheduling an event fails.
     */
    public final HandlerChain processorFactory;
    /**
     * Runs delayed screen and fragment tasks, and zero-delay event workers when dispatchEvent is
     * asked to schedule.
     */
    public final TaskExecutor scheduler;

    public final DeviceIdentity sessionInfo;
    public final EventSelector eventSink;
    public final ViewStackManager appState;
    public final ConfigUpdater errorReporter;
    public final ScreenInfo screenTracker;
    /**
     * Receives every event in EventWorker.process before the processor chain sees it.
     */
    public final FrameListener eventPipeline;
    public final DebugLog debugLog;
    /**
     * Delay in milliseconds before screen and fragment tasks run; it stays at 700 until
     * applyConfiguration replaces it.
     */
    public long screenRenderDelayMs = 700L;
    /**
     * The last gesture that was dispatched; the touch callbacks compare new input with it by
     * equals and drop duplicates, and only they write it.
     */
    public GestureSample lastTouchTarget ;

    public UserEventTracker(EventSelector eventSink,
                     HandlerChain processorFactory,
                     TaskExecutor scheduler,
                     DeviceIdentity sessionInfo,
                     EventDispatcher eventDispatcher,
                     ViewStackManager appState,
                     ConfigUpdater errorReporter,
                     AgentComponents agentComponents,
                     ScreenInfo screenInfo,
                     ValueResolver resolver,
                     AgentContext agentContext) {

        this.processorFactory = processorFactory;
        this.scheduler = scheduler;
        this.sessionInfo = sessionInfo;
        this.eventSink = eventSink;
        this.appState = appState;
        this.errorReporter = errorReporter;
        this.screenTracker = screenInfo;
        eventPipeline = agentContext;
        // component 33 is the debug log
        debugLog = (DebugLog) resolver.resolve(33);

        // Twelve categories are registered and every handler receives this tracker; all but the
        // Error and StartScreenName handlers also receive the DeviceIdentity, and the crash
        // handler is wrapped in a FatalExceptionHandler.
        eventDispatcher.register(EventDispatcher.EventCategory.Error, new FatalExceptionHandler(agentComponents, new CrashEventHandler(this)));
        eventDispatcher.register(EventDispatcher.EventCategory.ViewFocusedChanged, new SetTextEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.WebViewEvent, new HybridDomEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.DialogPopup, new DialogEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.StartScreenName, new StartScreenNameHandler(this));
        eventDispatcher.register(EventDispatcher.EventCategory.Custom, new CustomEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.PayLoad, new PayLoadEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.PageUnload, new PageUnloadEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.Debug, new DebugEventHandler(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.Background, new com.soltefen.mobile.event2.AppBackgroundListener(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.DomBlob, new DomBlobListener(this, sessionInfo));
        eventDispatcher.register(EventDispatcher.EventCategory.Stats, new DeviceStatsListener(this, sessionInfo));
    }

    /**
     * Runs after the processor chain, so a view the chain set on the event decides the result; for
     * example a Web event gets 1 whatever its view is, and a Touch event whose view is a WebView
     * gets 6.
     */
    public static void setSourceType(EventInfo event, EventType eventType) {
        // 1: web event, 6: event on a WebView, 2: any other view
        event.orderIndex = EventType.Web == eventType ? 1 :
                event.view instanceof WebView  ? 6 :
                        2;
    }


    /**
     * Callers pass this as dispatchEvent's sync flag, so events raised in an ordinary window are
     * scheduled on the executor, while events raised under a Popup, Dialog or FloatingWindow state
     * are processed inline on the caller's thread.
     */
    public final boolean isRegularWindow() {
        final ViewStackListener.WindowType currentState = appState.getCurrentState();
        return currentState != ViewStackListener.WindowType.Popup &&
                currentState != ViewStackListener.WindowType.Dialog &&
                currentState != ViewStackListener.WindowType.FloatingWindow;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        logger.log('d',"On Orientation changed");

        // No tilt event is built while the app is in the background or no view is on the stack.
        if (appState.inBackground || appState.viewStack.isEmpty()) {
            logger.log('d', "Detected application orientation change while application is background. not sending tilt event");
            return;
        }
        final String sessionId = sessionInfo.getSessionId();
        final EventInfo event = new EventInfo();
        event.priority = -1;
        event.lastIndex = -1;
        event.paused = false;
        event.deadline = -1L;
        event.eventType = com.soltefen.mobile.event.EventType.userEvent;
        event.label = sessionId;
        event.eventSource = ActionType.Tilt;
        // The priority field carries the orientation value reported by the callback.
        event.priority = orientation;

        appState.unusedFlag.compareAndSet(false, true);

        dispatchEvent(EventType.Tilt, event, isRegularWindow());
    }

    @Override
    public final void onAppEvent(Object event) {
        logger.log('d',"On Menu Key clicked");
    }

    @Override
    public final void onCreated(String screenName) {
        // not used
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    /**
     * Builds and processes an activity event on the calling thread without going through the
     * scheduler; a deadline of zero or less is replaced with the current time by the worker.
     */
    public final void dispatchActivityEvent(View view, Activity activity, long deadline, boolean visible, EventType eventType) {
        EventInfo info = new EventInfo(ActionType.Activity, sessionInfo.getSessionId());
        info.deadline = deadline;
        info.targetClass = activity.getClass();
        info.anchorView = view;
        // The flag is only ever set to true here; when visible is false it keeps the EventInfo
        // default.
        if (visible) {
            info.visible = true;
        }

        EventWorker event = new EventWorker(eventType, info);
        event.run();
    }


    public final void onDetectorConnected(Object exception) {
        logger.log('d',"connected to detector %s", exception);
    }

    @Override
    public final void onReset() {
        logger.log('d',"On Back Key clicked");
        // The back key event is anchored on the root view of the current view stack.
        final String sessionId = sessionInfo.getSessionId();
        final View rootView = appState.getRootView();
        EventInfo eventInfo = new EventInfo();
        eventInfo.priority = -1;
        eventInfo.lastIndex = -1;
        eventInfo.paused = false;
        eventInfo.deadline = -1L;
        eventInfo.eventType = com.soltefen.mobile.event.EventType.userEvent;
        eventInfo.label = sessionId;
        eventInfo.eventSource = ActionType.Back;
        eventInfo.anchorView = rootView;

        // Passing false processes the back event inline regardless of window type.
        dispatchEvent(EventType.Key, eventInfo, false);
    }

    @Override
    public final void onStarted(String screenName) {
    }

    @Override
    public final void onPaused(String prevScreenName, ViewState data) {
    }

    @Override
    public final void onTouch(GestureDetails.GestureCoordinates info, ActionType actionType, View view) {
        // A null gesture or one equal to the last dispatched gesture is dropped; a null gesture is
        // also logged through the repeat branch, with the previous target in the message.
        if (info != null && !info.equals(lastTouchTarget)) {
            EventInfo eventInfo = new EventInfo(actionType, sessionInfo.getSessionId())
                    .setPosition(info.points[0])
                    .setRequestInfo(info).setAnchorView(view);
            dispatchEvent(EventType.Touch, eventInfo, isRegularWindow());
            // The target is updated only after dispatch, so a gesture that is dropped never
            // replaces the stored one.
            lastTouchTarget = info;
        } else {
            logger.log('w', "drop event after repeat it %s", lastTouchTarget);
        }
    }

    @Override
    public final void onScreenEntered(Activity activity, String screenName) {
        // Captured before the delay and handed to the task, so the task receives the entry time
        // and not the time it runs.
        long timestamp = System.currentTimeMillis();
        screenTracker.setCurrentScreen(screenName);
        TaskExecutor.TaskKind activity1 = TaskExecutor.TaskKind.Activity;

        try {
            // Scheduled after screenRenderDelayMs; if the executor throws
            // TaskAlreadyScheduledException, the error is only logged and this screen entry
            // produces no task.
            scheduler.schedule(screenRenderDelayMs,
                    activity1,
                    new ActivityTiltTask(this, activity, timestamp), true);
        } catch (TaskAlreadyScheduledException e) {
            logger.logException('s', "Could not schedule task %s due to exception", e, activity1);
        }


    }

    @Override
    public final void onScreenExited(Activity activity, String screenName) {

    }

    @Override
    public final void onTouchDetail(GestureSample origin, GestureDetails.GestureCoordinates info, ActionType actionType, View view) {
        // Same duplicate filter as onTouch, but keyed on origin; origin must be a
        // GestureCoordinates at runtime or the cast below throws ClassCastException.
        if (origin != null && !origin.equals(lastTouchTarget)) {
            EventInfo eventInfo = new EventInfo(actionType, sessionInfo.getSessionId())
                    .setPosition(((GestureDetails.GestureCoordinates) origin).points[0])
                    .setRequestInfo(origin)
                    .setAnchorView(view)
                    .setStats(info);
            dispatchEvent(EventType.Touch, eventInfo, isRegularWindow());
            // Stores the origin sample, not the stats coordinates, as the value later touches are
            // compared against.
            lastTouchTarget = origin;
        } else {
            logger.log('w', "drop event after repeat it %s", lastTouchTarget);
        }
    }

    @Override
    public final void applyConfiguration(Configuration config) {
        // A missing key leaves the 700 ms default; any configured number is truncated to a long.
        screenRenderDelayMs = config.getNumber("screenRenderTimeDelayMs", 700L).longValue();
    }

    @Override
    public final void onVisibilityChanged(String screenName, ViewState state) {
        TaskExecutor.TaskKind fragment = TaskExecutor.TaskKind.Fragment;
        try {
            // System fragments are filtered out before anything is scheduled, so they never reach
            // the screen tracker.
            if (Boolean.TRUE.equals(state.getProperty("isSystemComponent"))) {
                logger.log('w', "Ignoring fragment %s as it is a system fragment", screenName);
                return;
            }

            // The task records the fragment and dispatches its event only after the render delay
            // has passed.
            scheduler.schedule(screenRenderDelayMs,
                            fragment,
                            new Runnable() {
                                @Override
                                public void run() {
                                    screenTracker.addFragment(screenName);
                                    View anchor = state.view;
                                    // By default the anchor is the view from the visibility state;
                                    // it is replaced only when the active stack holds more than
                                    // one entry and the check on the stack fails.
                                    ArrayDeque<? extends ViewDescriptor> stack = appState.getActiveStack();
                                    if (stack.size() > 1 && !com.google.firebase.b.m(stack)) {
                                        // use the last view on the stack as anchor
                                        ViewDescriptor desc = null;
                                        // ArrayDeque iterates from head to tail, so the loop ends
                                        // holding the tail element.
                                        for (ViewDescriptor viewDescriptor : stack) {
                                            desc = viewDescriptor;
                                        }
                                        if (desc != null) {
                                            anchor = desc.getView();
                                        }
                                    }

                                    EventInfo fragmentEvent = new EventInfo(
                                            sessionInfo.getSessionId(), com.soltefen.mobile.event.EventType.userEvent)
                                            .setAnchorView(anchor)
                                            .setView(state.overlayView)
                                            .setEventSource(ActionType.Activity);

                                    // The dismissed-screen name is optional; the attribute is
                                    // added only when the state carries one.
                                    final String prevDismissedScreen =((String) state.getProperty("dismissedScreen"));
                                         if (prevDismissedScreen != null) {
                                             fragmentEvent.addAttribute("PREV_DISMISSED_SCREEN", prevDismissedScreen);
                                    }
                                    // Already running on the executor's thread, so the event is
                                    // processed inline.
                                    dispatchEvent(EventType.Fragment, fragmentEvent, false);
                                }
                            },
                            true);
        } catch (Exception e) {
            logger.logException('e', "Could not schedule task %s due to exception", e, fragment);
        }
    }

    /**
     * With sync true the worker is scheduled with zero delay as an Event task; with sync false it
     * runs on the calling thread. Both paths start from the start chain and add the event to the
     * queue.
     */
    public final void dispatchEvent(EventType type, EventInfo event, boolean sync) {
        final EventWorker eventWorker = new EventWorker(type, event);
        if (sync) {
            try {
                scheduler.schedule(0L,
                        TaskExecutor.TaskKind.Event,
                        eventWorker, false);
            } catch (TaskAlreadyScheduledException e) {
                logger.log('e', "could not start processing event %s due to exception %s",
                        event.eventSource, e.getMessage());
                // attempt processing anyway on same thread
                logger.log('d', "Attempting recovery for event %s", event.eventSource);
                // Recovery runs the pre chain instead of the start chain, on the current thread,
                // and still adds the event to the queue.
                eventWorker.process(processorFactory.getPreChain(), true);
            }
        } else {
            eventWorker.run();
        }
    }

    @Override
    public final void onResumed(String screenName, ViewState data) {
        // not used
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // not used
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        logger.log('d', "onActivityResumed");
    }

    /**
     * Carries one event through the chain; the constructor fixes the event's deadline, so creating
     * a worker changes the EventInfo it is given.
     */
    public final class EventWorker implements Runnable {
        public final EventType eventType;
        public final EventInfo event;

        public EventWorker(EventType eventType, EventInfo event) {
            this.eventType = eventType;
            this.event = event;
            // A positive deadline is kept. Otherwise it is taken from the event: Web uses
            // region.timestamp, PayLoad uses result.startTime, and every other type uses the
            // current time, so an event built with deadline -1, as in onReset, is stamped with the
            // time the worker is created.
            if (event.deadline > 0) {
                logger.log('d',"skip set timestamp for method=%s", eventType);
            } else {
                // if timeStamp was set before use it.
                event.deadline =
                        eventType == EventType.Web ?
                                event.region.timestamp :
                                        (eventType == EventType.PayLoad ? event.result.startTime : System.currentTimeMillis());
            }

        }

        @Override
        public final void run() {
            // Always passes true, so every run ends with the event added to the queue.
            process(processorFactory.getStartChain(), true);
        }

        /**
         * The sync flag decides only whether the processed event is added to the event sink; a
         * failure at any step stops the later steps, so a failed event is never queued.
         */
        public final void process(ChainLink linkChain, boolean sync) {
            EventType eventType = this.eventType;
            try {
                logger.log('d',"Processing start for event %s", event.eventSource);
                // hand the event to the frame listener before the processor chain runs
                eventPipeline.onFrame(event);
                long time = System.currentTimeMillis();
                ((BaseProcessor) linkChain).process(eventType, event);
                setSourceType(event, eventType);
                if (sync) {
                    ((com.soltefen.mobile.event.EventQueue) eventSink).addEvent(event);
                }

                time = System.currentTimeMillis();

            } catch(TaskException e){
                reportError(e);
                logger.log('e', e.getMessage());
            }catch(DispatchException e){
                reportError(e);
                logger.log('e', "Aborted exception : %s", e.getMessage());
            }catch (Exception e) {
                reportError(e);
                logger.logException('e',"Failed processing event", e);
            } catch (OutOfMemoryError error){
                reportError(error);
                errorReporter.reportError(error);
            } finally{
                // Runs on every path, including the error ones, so every start log has a matching
                // end log.
                logger.log('d',"Processing end for event %s", event.eventSource);
            }
        }

        /**
         * Writes the action, the exception and its trace to the debug log as one line; any
         * Throwable raised while building it is caught and logged, so error reporting never throws
         * back into process.
         */
        public final void reportError(Throwable e) {
            try {
                ActionType eventUserActionType = event.eventSource;
                String exceptionName = e.toString();
                String message = e.getMessage();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String stackTraceString = sw.toString();
                // Drops the first line of the printed trace, which repeats the exception text
                // already included; if the trace has no newline, indexOf returns -1 and
                // substring(0) keeps the whole trace.
                final String stackTrace = stackTraceString.substring(1 + stackTraceString.indexOf("\n"));
                debugLog.report("UserEventProcessChain", new StringBuilder().append("action: ").append(eventUserActionType).append(", ").append(exceptionName).append(": ").append(message).append(", ").append("stackTrace: ").append(stackTrace).toString());
            } catch (Throwable t) {
                logger.logException('e',"Failed collecting to log debug", t);
            }
        }

        @Override
        public final String toString() {
            // Gives the worker a fixed, readable name wherever the runnable is printed, for
            // example in scheduler logs.
            return "User Event Processor Event Worker runnable";
        }
    }

}
