package com.soltefen.mobile;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.soltefen.mobile.adapters.WebViewAdapter;
import com.soltefen.mobile.agent.AgentMetadata;
import com.soltefen.mobile.agent.ConfigFetcher;
import com.soltefen.mobile.agent.ServiceSession;
import com.soltefen.mobile.agent.UploadMarker;
import com.soltefen.mobile.capture.EventContext;
import com.soltefen.mobile.capture.JsonHelper;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.EventRouter;
import com.soltefen.mobile.event.EventSelector;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.ActivityLifecycleDispatcher;
import com.soltefen.mobile.masking.FrameListener;
import com.soltefen.mobile.masking.Marker;
import com.soltefen.mobile.masking.OrientationTracker;
import com.soltefen.mobile.masking.RemoteConfigLoader;
import com.soltefen.mobile.masking.UpdateConfigLoader;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.report.CustomEventReporter;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.UploadPolicy;


import android.os.Build;

import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.adapters.EditTextAdapter;
import com.soltefen.mobile.adapters.ViewAdapterRegistry;
import com.soltefen.mobile.adapters.ViewFilter;
import com.soltefen.mobile.agent.BatchBuilder;
import com.soltefen.mobile.agent.EventDispatchTask;
import com.soltefen.mobile.agent.JobWorkService;
import com.soltefen.mobile.agent.ServiceConfigReader;
import com.soltefen.mobile.agent.SoltefenService;
import com.soltefen.mobile.capture2.UrlHookManager;
import com.soltefen.mobile.capture3.ChainConfigDispatcher;
import com.soltefen.mobile.capture3.ClickmapFeature;
import com.soltefen.mobile.capture3.ContentCaptureProcessor;
import com.soltefen.mobile.capture3.CustomEventHandler;
import com.soltefen.mobile.capture3.EventFilter;
import com.soltefen.mobile.capture3.FlutterPluginRecorder;
import com.soltefen.mobile.capture3.PayloadProcessor;
import com.soltefen.mobile.capture3.ResourceMetricsProcessor;
import com.soltefen.mobile.capture3.SensitiveViewDetector;
import com.soltefen.mobile.capture3.SnapshotPipeline;
import com.soltefen.mobile.capture3.StandardHandlerChain;
import com.soltefen.mobile.capture3.StatsProcessor;
import com.soltefen.mobile.capture3.StruggleDetector;
import com.soltefen.mobile.capture3.ThirdPartyProcessor;
import com.soltefen.mobile.capture3.TouchAdjuster;
import com.soltefen.mobile.capture3.ViewInfoProvider;
import com.soltefen.mobile.capture3.ViewTargetFinder;
import com.soltefen.mobile.event.AgentComponents;
import com.soltefen.mobile.event.EventDatabaseSync;
import com.soltefen.mobile.event.EventRepository;
import com.soltefen.mobile.event2.EventSynchronizer;
import com.soltefen.mobile.event2.ThresholdCounter;
import com.soltefen.mobile.event2.UserEventTracker;
import com.soltefen.mobile.hook.FocusChangeListener;
import com.soltefen.mobile.hook.LoadEventMonitor;
import com.soltefen.mobile.hook.RootViewFinder;
import com.soltefen.mobile.hook.WindowHooker;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CrashHandler;
import com.soltefen.mobile.masking.CrashReporter;
import com.soltefen.mobile.masking.ErrorListener;
import com.soltefen.mobile.masking.FragmentEventDispatcher;
import com.soltefen.mobile.masking.MaskingManager;
import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.masking.SessionRecorder;
import com.soltefen.mobile.masking.WindowMonitor;
import com.soltefen.mobile.permission.NameFilter;
import com.soltefen.mobile.permission.ViewElementFactory;
import com.soltefen.mobile.profiling.Profilers;
import com.soltefen.mobile.remotelog.RemoteLogBuffer;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.tagging.ClassNameTagProvider;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.WorkManagerInitializer;
import com.soltefen.mobile.utils.ReflectionHelper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The started SDK: its parts, the services they look up by id, and the facade's recorder.
 */
public final class AgentContext implements FrameListener, c_2.Recorder, UploadMarker, NameFilter {

    public static final Logger logger = LoggerFactory.getLogger(AgentContext.class);

    /** what asks for an update of the server configuration */
    public interface AgentMarker extends Marker {
        void updateCustomerConfig();
    }

    /** the agent as the parts' reporter: it leads back to the agent */
    public final class Reporter implements AgentMarker {
        public final AgentContext outer = AgentContext.this;

        @Override
        public void updateCustomerConfig() {
            updateLoader.isActive();
        }
    }

    /**
     * The services by id (2 view stack, 3 service config, 4 event dispatcher, 7 masking policy,
     * 8 view adapters, 10 task executor, 12 features, 13 session attributes, 16 tags, 22 device
     * identity, 23 battery, 26 session, 27 crash handler, 28 screen, 31 and 33 debug log,
     * 32 plugin recorder; 29, 30 and 34, the plugin engines, are absent); the report-connection
     * ones (6 context, 11 configuration, 15 cookies, 18 challenge, 20 encryption) come from the
     * session's ServiceSession.
     */
    public final class Services implements ValueResolver {
        public final HashMap<Integer, Object> services = new HashMap<>();

        @Override
        public <T> T resolve(int id) {
            return services.containsKey(id) ? (T) services.get(id) : (T) serviceSession.resolve(id);
        }
    }

    /** logs the server configuration updates, the configurations not applied and the errors that stop the SDK */
    public final class Updater implements ConfigUpdater, ErrorListener {
        @Override
        public void update(Map rawConfiguration) {
            logger.log('i', "configuration updated, %d keys", rawConfiguration.size());
        }

        @Override
        public void reportError(Throwable error) {
            logger.logException('e', "SDK stopped: %s", error, error.getMessage());
        }

        @Override
        public void onError(Throwable e) {
            logger.logException('w', "configuration not applied: %s", e, e.getMessage());
        }

        @Override
        public HashSet getRequiredKeys() {
            return new HashSet();
        }

        @Override
        public void applyConfiguration(Configuration configuration) {
        }
    }

    /**
     * Runs once the configuration is applied and the session is monitored: the session's parts
     * start, the crash handler is installed and the periodic flush is enqueued.
     */
    public final class SessionStarter implements SessionRecorder {
        @Override
        public void start() {
            for (SessionListener listener : sessionListeners) {
                listener.onSessionStart();
                listener.onSessionUpdate(resolver);
            }
            crashHandler.install();
            WorkManagerInitializer.initialize(application);
        }
    }

    public final Application application;
    public final TaskExecutor dispatcher = new TaskExecutor();
    public final TaskRegistrar taskRegistrar = new TaskRegistrar();
    public final ConfigManager config = new ConfigManager();
    public final FeatureCapabilities features = new FeatureCapabilities();
    public final UploadPolicy uploadPolicy = new UploadPolicy();
    public final EventRouter router = new EventRouter();
    public final ViewStackManager viewStack = new ViewStackManager();
    public final DeviceIdentity sessionIdProvider = new DeviceIdentity();
    public final ScreenInfo screenInfo = new ScreenInfo();
    public final DebugLog debugLog = new DebugLog();
    public final HybridSettings hybridSettings = new HybridSettings();
    public final ClassNameTagProvider tagProvider = new ClassNameTagProvider();
    public final BatteryMonitor batteryMonitor = new BatteryMonitor();
    public final ViewAdapterRegistry adapterRegistry = new ViewAdapterRegistry();
    public final FragmentEventDispatcher fragmentDispatcher = new FragmentEventDispatcher();
    public final LightMode lightMode = new LightMode();
    public final com.soltefen.mobile.event2.EventQueue eventStore = new com.soltefen.mobile.event2.EventQueue();
    public final EventSynchronizer synchronizer = new EventSynchronizer();
    public final RemoteLogBuffer remoteLog = new RemoteLogBuffer(Locale.US);
    public final UrlHookManager urlHooks = new UrlHookManager(new ReflectionHelper());
    public final CrashHandler crashHandler = new CrashHandler(new CrashReporter(router));
    public final EventRepository customEvents = new EventRepository(router);
    public final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    public final AgentMetadata sessionConfig;
    public final ServiceSession serviceSession;
    public final AppInfo appInfo;
    public final Services resolver = new Services();
    public final Updater configUpdater = new Updater();
    public final Reporter reporter = new Reporter();
    public final ConfigFetcher configFetcher;
    public final RemoteConfigLoader configLoader;
    public final UpdateConfigLoader updateLoader;
    public final ActivityLifecycleDispatcher lifecycleDispatcher;
    public final OrientationTracker orientationTracker;
    public final WebViewAdapter webViewAdapter;
    public final PerformanceMonitor performanceMonitor;
    public final BatchBuilder batchBuilder;
    public final EventDatabaseSync eventQueue;
    public final ServiceConfigReader serviceConfig;
    public final SoltefenService uploadService;
    public final EventDispatchTask dispatchTask;
    public final MaskingManager maskingManager;
    public final ChainConfigDispatcher handlerChain;
    public final UserEventTracker userEventTracker;
    public final WindowMonitor windowMonitor;
    public EventSelector eventSelector;
    public volatile boolean enabled;

    /**
     * @param reportUrl the report server's base URL
     * @param appId     the application id the server knows
     */
    public AgentContext(Application application, String reportUrl, String appId) {
        this.application = application;
        sessionConfig = new AgentMetadata(Collections.singletonList(reportUrl), appId, reportUrl, false,
                sessionIdProvider.getSessionId(), "android", Collections.<String>emptyList(), new JSONObject(), null);
        serviceSession = new ServiceSession(application);
        serviceSession.sessionState = sessionConfig;
        appInfo = DeviceInfoCollector.getDeviceAttributes(application);
        uploadPolicy.policy = appInfo;
        batteryMonitor.contextRef = new WeakReference<Context>(application);
        serviceConfig = new ServiceConfigReader(application, JobWorkService.class, new HashMap<String, Object>(), features);
        maskingManager = new MaskingManager(application, new ViewTraversal.ParentWalker());
        resolver.services.put(2, viewStack);
        resolver.services.put(3, serviceConfig);
        resolver.services.put(4, router);
        resolver.services.put(7, maskingManager);
        resolver.services.put(8, adapterRegistry);
        resolver.services.put(10, dispatcher);
        resolver.services.put(12, features);
        resolver.services.put(13, appInfo);
        resolver.services.put(16, tagProvider);
        resolver.services.put(22, sessionIdProvider);
        resolver.services.put(23, batteryMonitor);
        resolver.services.put(26, sessionConfig);
        resolver.services.put(27, crashHandler);
        resolver.services.put(28, screenInfo);
        resolver.services.put(29, null);
        resolver.services.put(30, null);
        resolver.services.put(31, debugLog);
        resolver.services.put(33, debugLog);
        resolver.services.put(34, null);
        resolver.services.put(32, new FlutterPluginRecorder(resolver));
        remoteLog.onSessionUpdate(resolver);

        // the event queue: in memory, backed up to the database, uploaded in batches by the service
        performanceMonitor = new PerformanceMonitor(appInfo, false);
        batchBuilder = new BatchBuilder(EncryptionManager.fromConfig(config.currentConfig), ThresholdCounter.create(200 * 1024, Build.VERSION.SDK_INT));
        eventQueue = new EventDatabaseSync(application, viewStack, eventStore, uploadPolicy, synchronizer, reporter, dispatcher,
                sessionConfig, features, performanceMonitor, lightMode.new Trigger(), serviceSession, resolver, batchBuilder);
        eventSelector = eventQueue;
        uploadService = new SoltefenService(application, sessionConfig, serviceConfig, reporter, viewStack, dispatcher, configUpdater, this);
        configFetcher = new ConfigFetcher(dispatcher, this, sessionConfig);
        dispatchTask = new EventDispatchTask(dispatcher, eventQueue, uploadService, configFetcher, features);

        // the processor chain every event goes through before the queue
        ArrayList<ViewFilter> adapters = new ArrayList<>();
        adapters.add(new EditTextAdapter(router, viewStack));
        adapterRegistry.adapters = adapters;
        adapterRegistry.visitor = adapterRegistry.new ViewScanVisitor();
        SensitiveViewDetector detector = new SensitiveViewDetector(new ViewTraversal.DepthFirstWalker(), maskingManager, new HashMap(), debugLog);
        EventFilter filter = new EventFilter(resolver);
        StandardHandlerChain.Builder chain = new StandardHandlerChain.Builder(filter);
        chain.append(new TouchAdjuster(resolver));
        chain.append(new ViewTargetFinder(resolver, hybridSettings, new ViewTraversal.ReverseWalker(), tagProvider));
        chain.append(new ViewInfoProvider(resolver, new ViewTraversal.ParentWalker(), new ViewTraversal.DepthFirstWalker(), detector, false, false));
        chain.append(new com.soltefen.mobile.capture3.EditTextAdapter(resolver, viewStack));
        chain.append(new com.soltefen.mobile.capture3.TouchDescriptionProcessor());
        chain.append(new StruggleDetector(resolver));
        chain.append(new ClickmapFeature(resolver, new ViewTraversal.DepthFirstWalker()));
        chain.append(new ContentCaptureProcessor(detector, new ViewTraversal.DepthFirstWalker(), resolver));
        chain.append(new CustomEventHandler(debugLog));
        chain.append(new com.soltefen.mobile.capture3.CrashHandler(resolver));
        chain.append(new PayloadProcessor());
        chain.append(new ThirdPartyProcessor());
        chain.append(new ResourceMetricsProcessor(resolver, Profilers.processSampler != null ? Profilers.processSampler : Profilers.noOpSampler));
        chain.append(new StatsProcessor(resolver));
        chain.append(new SnapshotPipeline(resolver));
        handlerChain = new ChainConfigDispatcher(new StandardHandlerChain(filter, null, null, null));
        userEventTracker = new UserEventTracker(eventQueue, handlerChain, dispatcher, sessionIdProvider, router, viewStack,
                configUpdater, new AgentComponents(taskRegistrar, dispatcher), screenInfo, resolver, this);

        // screens, fragments, windows and touches
        lifecycleDispatcher = new ActivityLifecycleDispatcher(viewStack);
        orientationTracker = new OrientationTracker(viewStack);
        WindowHooker hooker = new WindowHooker(new HookSettings(userEventTracker), new ReflectionHelper(),
                new FocusChangeListener(adapterRegistry, true), debugLog, true, true);
        windowMonitor = new WindowMonitor(viewStack, hooker, new RootViewFinder(), userEventTracker, new LoadEventMonitor(),
                maskingManager, router, dispatcher, new ViewElementFactory(new ReflectionHelper(), resolver), fragmentDispatcher);
        windowMonitor.overwriteMonitor.activityLoadedTasks.add(userEventTracker);
        windowMonitor.overwriteMonitor.activityLoadedTasks.add(windowMonitor);
        lifecycleDispatcher.activityListeners.add(userEventTracker);
        lifecycleDispatcher.activityListeners.add(windowMonitor);
        lifecycleDispatcher.activityListeners.add(adapterRegistry);
        lifecycleDispatcher.lifecycleListeners.add(windowMonitor);
        lifecycleDispatcher.lifecycleListeners.add(adapterRegistry);
        orientationTracker.orientationListeners.add(userEventTracker);
        fragmentDispatcher.listeners.add(viewStack);
        fragmentDispatcher.listeners.add(userEventTracker);
        fragmentDispatcher.listeners.add(windowMonitor);
        webViewAdapter = new WebViewAdapter(new EventContext(new JsonHelper(), router), taskRegistrar);

        // the configuration's listeners, in the order they are applied
        QueryRule[] rules = {features, uploadPolicy, synchronizer, eventQueue, batchBuilder, uploadService, dispatchTask,
                maskingManager, handlerChain, userEventTracker, windowMonitor, adapterRegistry, crashHandler, remoteLog,
                urlHooks, customEvents};
        for (QueryRule rule : rules) {
            config.listeners.add(rule);
        }
        SessionListener[] listeners = {viewStack, eventQueue, uploadService, windowMonitor, remoteLog, urlHooks, customEvents};
        Collections.addAll(sessionListeners, listeners);
        configLoader = new RemoteConfigLoader(config, configFetcher, dispatcher, router, application, appInfo, features,
                new SessionStarter(), this, resolver, null, true, true);
        configLoader.listeners.add(configUpdater);
        updateLoader = new UpdateConfigLoader(config, configFetcher, application, dispatcher, appInfo, resolver, true, configUpdater);
    }

    /**
     * Sets the parts going: lifecycle callbacks registered with the application, the
     * configuration loaded and fetched from the server.
     */
    public void start() {
        application.registerActivityLifecycleCallbacks(lifecycleDispatcher);
        application.registerComponentCallbacks(orientationTracker);
        LoggerFactory.remoteLog = remoteLog;
        enabled = true;
        configLoader.isActive();
    }

    /**
     * Stops the SDK (a security breach, or the app); Agent.start may start it again.
     */
    public void shutdown() {
        enabled = false;
        application.unregisterActivityLifecycleCallbacks(lifecycleDispatcher);
        application.unregisterComponentCallbacks(orientationTracker);
        for (SessionListener listener : sessionListeners) {
            listener.onSessionEnd();
        }
        LoggerFactory.remoteLog = null;
        dispatcher.shutdown();
        c_2.recorder = null;
        if (Agent.context == this) {
            Agent.context = null;
        }
    }

    @Override
    public void onFrame(EventInfo info) {
        logger.log('d', "processing frame of session %s", sessionIdProvider.getSessionId());
    }

    @Override
    public void sendCustomEvent(String name, Map<String, String> parameters) {
        new CustomEventReporter(name, router, parameters == null ? null : new HashMap(parameters)).send();
    }

    @Override
    public void trackWebView(WebView webView) {
        webViewAdapter.adapt(webView);
    }

    @Override
    public boolean isPermissionGranted(String name) {
        return application.checkPermission(name, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
