/*
 * Client side of the service: it builds requests, receives the replies and hands each one to a
 * waiting callback. The constructor picks a TaskFactory from the config and starts a
 * HandlerThread. A 10-second LooperTimer task reports an error unless the thread's looper gets
 * ready first, and once it is ready a ServiceResultReceiver is created on that looper. Callers
 * claim one of six action slots with registerCallback and build requests with newRequestBuilder,
 * which attaches that receiver and the session state. Each reply may trigger a security shutdown,
 * merge server tokens, prompt a customer config update or set the session error, then fires and
 * clears its slot's callback. applyConfiguration recomputes the factory, useRpc and the additional
 * report URL; onSessionEnd stops the thread and drops callbacks and the receiver.
 */
package com.soltefen.mobile.agent;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.ConfigUpdater;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.exceptions.SecurityViolationException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.Marker;
import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SoltefenService implements ServiceContract, ServiceContract.ErrorListener, SessionListener, QueryRule {

    public static final Logger logger = LoggerFactory.getLogger(SoltefenService.class);

    public final UploadMarker lifecycle;
    public final ViewStackManager configStore;
    public final Marker metrics;
    public final com.soltefen.mobile.agent.SessionState sessionState;
    public final ConfigUpdater errorHandler;
    public final ServiceConfig config;
    public final Context context;
    /**
     * Indexed by action, valid range 0 to 5; an action outside it throws IndexOutOfBoundsException
     * from the array.
     */
    public final AtomicReferenceArray<ResultCallback> pendingCallbacks;

    public final ServiceHandlerThread handlerThread;
    /**
     * Rebuilt from configuration in applyConfiguration; forced true whenever the service runs in a separate
     * process.
     */
    public boolean useRpc = true;
    /**
     * Replaced on every applyConfiguration, so builders made after a config change may come from
     * the other uploader type.
     */
    public TaskFactory<?> taskFactory;
    /**
     * Null until onLooperPrepared sets it, and null again after onSessionEnd.
     */
    public ServiceResultReceiver receiver;

    public static final class ServiceHandlerThread extends HandlerThread
    {
        public static final Logger logger = LoggerFactory.getLogger(ServiceHandlerThread.class);

        public ErrorListener errorListener;
        public final TaskExecutor scheduler;
        /**
         * Set by the constructor just before start so that onLooperPrepared can measure startup
         * time.
         */
        public long startTime;

        public ServiceHandlerThread(TaskExecutor scheduler)
        {
            super("SoltefenService.Handler");
            this.scheduler = scheduler;
        }

        @Override
        public final void onLooperPrepared() {
            // Cancels the pending timeout so LooperTimeoutTask does not report a failure after a
            // successful start.
            scheduler.cancel(TaskExecutor.TaskKind.LooperTimer);
            // For example, a startTime of 1000 and a current time of 1250 logs 250 ms.
            long estimatedTime = System.currentTimeMillis() - startTime;
            logger.log('d', "Looper preparation duration: %s ms", estimatedTime);
            Looper looper = getLooper();
            if (looper == null) {
                ((SoltefenService) errorListener).
                        handleError(new Throwable("Initializing ServiceReceiver failed, Looper returned as NULL!"));
                return;
            }
            ((SoltefenService) errorListener).receiver = ((SoltefenService) errorListener).new ServiceResultReceiver(new Handler(looper));
        }
    }

    public SoltefenService(Application context, com.soltefen.mobile.agent.SessionState agentMetadata, ServiceConfig config, Marker metrics,
                            ViewStackManager store, TaskExecutor taskExecutor, ConfigUpdater updater,
                            AgentContext lifecycle) {
        this.context = context;
        sessionState = agentMetadata;
        // Six slots, one per action index 0 to 5, all initially empty.
        pendingCallbacks = new AtomicReferenceArray<>(6);
        this.config = config;
        this.taskFactory = config.createTaskFactory();
        this.metrics = metrics;
        configStore = store;
        errorHandler = updater;
        this.lifecycle = lifecycle;
        handlerThread = new ServiceHandlerThread(taskExecutor);
        // Set before scheduling and starting, because both LooperTimeoutTask and onLooperPrepared
        // cast it to SoltefenService.
        handlerThread.errorListener = this;
        handlerThread.startTime = System.currentTimeMillis();
        try {
            Runnable looperTimeoutTask = new LooperTimeoutTask(handlerThread);
            // Scheduled before start so that the cancel in onLooperPrepared always finds this
            // task; 10000 ms is the allowed preparation time.
            handlerThread.scheduler.schedule(10000L, TaskExecutor.TaskKind.LooperTimer, looperTimeoutTask, true);
        } catch (TaskAlreadyScheduledException e) {
            logger.logException('e', "Exception when attempting to register Task HandlerThread preparation timeout", e);
            ((SoltefenService) handlerThread.errorListener).
                    handleError(new Throwable("Initializing ServiceReceiver failed, Looper preparation timed out!"));
        }
        handlerThread.start();
    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onSessionEnd() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // Empties every slot, so pending callbacks are never called and later registrations are
        // accepted.
        for (int i = 0; i < pendingCallbacks.length(); ++i) {
            pendingCallbacks.set(i, null);
        }
        // Requests built after this carry a null receiver.
        receiver = null;
    }

    @Override
    public void onSessionUpdate(ValueResolver valueResolver) {
    }

    @Override
    public void applyConfiguration(Configuration settings) {
        taskFactory = config.createTaskFactory();
        // The config default is TRUE; for example, useRpc false in config with the service
        // in-process gives false, but the same setting with a separate process gives true.
        useRpc = (Boolean) settings.getValue(Boolean.TRUE, "useRpc")
                || config.runsInSeparateProcess(); // true when the service is declared to run in a separate process.
        // Config index 1: with useRpc the URL is left unchanged; a valid reportUrl is stored, an
        // invalid one is logged and ignored, and both return early; a node without reportUrl falls
        // through and clears the URL.
        if (settings.getConfigIndex() == 1) {
            if (useRpc) {
                logger.log('w', "additional host reporting is not permitted when useRpc is set to true");
                return;
            }
            Configuration additionalReportCfg = settings.getNode("additionalReportUrl");

            if (additionalReportCfg.has("reportUrl")) {
                String additionalUrl = (String) additionalReportCfg.get("reportUrl");
                if (URLUtil.isValidUrl(additionalUrl)) {
                    String cuid = (String) additionalReportCfg.get("cuid");
                    if (cuid != null) {
                        // For example, a reportUrl U with cuid "42" becomes U + "/42"; without a
                        // cuid, U is used as is.
                        additionalUrl = additionalUrl + "/" + cuid;
                    }
                    sessionState.setReportUrl(additionalUrl);
                } else {
                    // invalid urls are ignored
                    logger.log('w', "Received invalid url %s for additionalReportUrl config. ignoring...", additionalUrl);
                }
                return;
            }
        } else {
            // For any other index, the URL is cleared only when disableAdditionalReportUrl is
            // true; the default false returns early and keeps it.
            Boolean disable = (Boolean) settings.getValue(Boolean.FALSE, "disableAdditionalReportUrl");
            if (!disable)
                return;
        }
        sessionState.setReportUrl(null);
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.serviceKeys;
    }

    public final void handleError(Throwable exception) {
        logger.log('s', exception.getMessage());
        errorHandler.reportError(exception);
    }

    /**
     * Generate a new request to post to a {@link SoltefenService}.
     *
     * @param action Action id of the request.
     * @return The request builder carrying the receiver and the agent metadata.
     */
    public final RequestBuilder<?> newRequestBuilder(int action) {
        // The concrete builder, Map- or Intent-based, depends on the factory chosen by the latest
        // configuration.
        RequestBuilder<?> request = taskFactory.createBuilder(context);
        request.setAction(action);
        // Null before the looper is ready or after session end, in which case no reply can reach a
        // callback.
        request.putParcelable("receiver", receiver);
        // Requires the session state implementation to be Parcelable; otherwise the cast throws
        // ClassCastException.
        request.putParcelable("agentMetadata", (Parcelable) sessionState);

        return request;
    }

    public final void registerCallback(int action, ResultCallback callback) {
        // A null callback claims no slot.
        if (callback == null) {
            return;
        }
        // Only one callback may wait for an action at a time.
        do {
            // The CAS fills the slot only if it is empty; if it fails, the loop retries only when
            // the slot has since been emptied (by a reply, say), otherwise it throws. For example,
            // with slot 1 holding A, registering B for action 1 throws.
            if (pendingCallbacks.compareAndSet(action, null, callback)) {
                return;
            }
        } while (pendingCallbacks.get(action) == null);
        throw new RejectedExecutionException("Service already processing task " + action
                + " with registered service callback");
    }

    /**
     * Factory of the request builders sent to a {@link SoltefenService}.
     *
     * @param <T> Transport type of the built requests.
     */
    public interface TaskFactory<T> {

        /**
         * @param context Context used to invoke context-based API.
         * @param request The request builder.
         */
        void setup(Context context, RequestBuilder<T> request);

        /**
         * @param context Context used to invoke context-based API.
         * @return A new request builder.
         */
        RequestBuilder<T> createBuilder(Context context);
    }

    /**
     * Wraps the result bundle passed to a {@link ResultCallback}.
     */
    public static final class ServiceResult {

        /**
         * The reply bundle as received, including the Request, token and clse entries read by the
         * receiver.
         */
        public final Bundle bundle;

        public ServiceResult(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Builds a request to a {@link SoltefenService}.
     * @param <TRANSPORT> Type of the built request.
     */
    public interface RequestBuilder<TRANSPORT> {
        /**
         * Add a value to the request.
         * @param key Id of the value being added.
         * @param entry The {@link Parcelable} value.
         */
        void putParcelable(String key, Parcelable entry);

        /**
         * @param action The action of the request.
         */
        void setAction(int action);

        void putString(String uid);

        void putParcelableList(ArrayList captureExclusions);

        void putStringList(ArrayList captureFilters);

        /**
         * @return {@link TRANSPORT} holding the data of this builder.
         */
        TRANSPORT getTransport();
    }

    /**
     * Receives the replies of a {@link SoltefenService} and hands them to the registered {@link ResultCallback}.
     */
    public final class ServiceResultReceiver extends ResultReceiver {

        public ServiceResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onReceiveResult(int requestId, Bundle response) {
            // Replies with any other result code are ignored and leave all callbacks in place.
            if (85492 != requestId) {
                return;
            }

            // From here requestId holds the action slot named in the reply, default -1.
            requestId = response.getInt("Request", -1);
            boolean illegalAccess = response.getBoolean("securityBreach", false);
            // On a security breach the agent shuts down, the error is reported and the slot is
            // cleared, so no callback fires below; token and session-error handling still run.
            if (illegalAccess) {
                if (lifecycle != null) {
                    AgentContext agentContext = (AgentContext) lifecycle;
                    AgentContext.logger.log('e', "Security violation encountered, shutting down.");
                    agentContext.shutdown();
                    SecurityViolationException toThrow = new SecurityViolationException("Security violation encountered, shutting down.");
                    agentContext.configUpdater.reportError(toThrow);
                }
                pendingCallbacks.getAndSet(requestId, null);
            }

            Bundle serverTokens = response.getBundle("token");
            if (serverTokens != null) {
                HashMap<String, String> tokens = new HashMap<>();
                for (String key : serverTokens.keySet()) {
                    tokens.put(key, serverTokens.getString(key));
                }
                if (!tokens.isEmpty()) {
                    // Check if configuration value sent back is same as current config value
                    String updatedConfig = tokens.get("_cls_cfgver");
                    // An update is triggered only for a non-empty version other than "0" that
                    // differs from the stored value or arrives when none is stored; for example,
                    // stored "3" and received "4" triggers an update and removes the token, while
                    // a received "3" keeps it among the tokens.
                    if (!TextUtils.isEmpty(updatedConfig) && !updatedConfig.equals("0")
                            && (TextUtils.isEmpty((String) configStore.currentScreenName.get()) || !configStore.currentScreenName.get().equals(updatedConfig))) {

                        // Remove the config version token
                        tokens.remove("_cls_cfgver");

                        ((AgentContext.AgentMarker) metrics).
                            updateCustomerConfig();
                    }
                }
                ((AgentMetadata) sessionState).appendTokens(tokens, true);
            }

            Bundle additionalTokens = response.getBundle("additionalToken");
            if (additionalTokens != null) {
                HashMap<String, String> tokens = new HashMap<>();
                for (String key : additionalTokens.keySet()) {
                    tokens.put(key, additionalTokens.getString(key));
                }
                ((AgentMetadata) sessionState).appendTokens(tokens, false);
            }

            String serverClse = response.getString("clse");
            if (!TextUtils.isEmpty(serverClse)) {
                // Only a non-empty clse overwrites the session error; otherwise the previous one
                // stays.
                sessionState.setSessionError(serverClse);
            }

            // The slot is cleared before onResult runs, so that action can be registered again,
            // even from inside the callback.
            ResultCallback messageCallback = pendingCallbacks.getAndSet(requestId, null);
            if (messageCallback != null) {
                messageCallback.onResult(new ServiceResult(response));
            }
        }
    }
}
