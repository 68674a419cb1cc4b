/*
 * Intercepts HTTP and HTTPS traffic made through java.net.URL by replacing, through reflection,
 * the http and https entries of URL's static stream-handler map with HookedStreamHandler wrappers
 * around the original handlers. Session callbacks drive the manager: onSessionUpdate reads the
 * settings and builds a RawHttpReporter, then installHooks resolves the map field into shared
 * static state and hooks both protocols. applyConfiguration reruns that install after a
 * configuration change. Each wrapper forwards every URLStreamHandler call to the original handler
 * by reflection, and wraps connections whose URL matches a filter rule so the reporter receives
 * their content. Ending or starting a session switches the wrappers off rather than taking them
 * out of the map.
 */
package com.soltefen.mobile.capture2;

import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.utils.ReflectionHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * hookState and streamHandlersField are static, so they are shared by every instance: a lookup
 * failure in one manager turns hooking off for all of them.
 */
public final class UrlHookManager implements QueryRule, SessionListener {

    public static final Logger log = LoggerFactory.getLogger(UrlHookManager.class);

    /**
     * ENABLED means the reflective lookup has not been tried yet, INSTALLED means
     * streamHandlersField is ready, and DISABLED means hooking is off; no method of this class
     * moves the state out of DISABLED.
     */
    private static final int ENABLED = 1;
    private static final int DISABLED = 2;
    private static final int INSTALLED = 3;
    public static int hookState = ENABLED;
    /**
     * Set in installHooks; hookProtocol reads it with a null target because it is a static field
     * of URL.
     */
    public static Field streamHandlersField;

    public final ReflectionHelper utils;
    public FeatureCapabilities settings;

    public RawHttpReporter dispatcher;
    /**
     * Only installHooks sets this, and no method here sets it back to false.
     */
    public boolean firebaseActive;
    /**
     * Weak references let a wrapper be collected once nothing else holds it; restoreHandlers skips
     * entries whose referent is gone. After a failure this becomes an unmodifiable empty list.
     */
    public List<WeakReference<HookedStreamHandler>> hookedHandlers;

    public UrlHookManager(ReflectionHelper utils) {
        this.utils = utils;
        hookedHandlers = Collections.synchronizedList(new ArrayList<WeakReference<HookedStreamHandler>>());
    }

    /**
     * Constructing a URL throws MalformedURLException when no handler exists for the protocol, so
     * a successful construction means the protocol is supported; the URL itself is discarded.
     */
    public boolean isProtocolSupported(String protocol) {
        try {
            new URL(protocol + "://dummy.com");
        } catch (MalformedURLException e) {
            log.log('e', "Failed creating url for protocol %s", protocol, e);
            return false;
        }
        return true;
    }

    /**
     * Does not put the original handlers back into URL's map. It calls onSessionStart on each live
     * wrapper, which clears its enabled flag so filterConnection returns connections unwrapped,
     * and then drops the references.
     */
    public void restoreHandlers() {
        // The early return also keeps clear() away from the unmodifiable empty list left by a
        // failure, where clear() would throw UnsupportedOperationException.
        if (hookedHandlers.isEmpty()) {
            return;
        }
        for (WeakReference<HookedStreamHandler> reference : hookedHandlers) {
            HookedStreamHandler handler = reference.get();
            if (handler == null) {
                continue;
            }
            handler.onSessionStart();
        }
        hookedHandlers.clear();
    }


    @Override
    public HashSet getRequiredKeys() {
        return Configuration.URL_HOOKING_KEYS;
    }

    /**
     * Synchronized on this instance so that two hooks cannot interleave their get and put on the
     * map. Returns true only after the map entry has been replaced. A missing handler returns
     * false, and a reflective access failure or a cast failure turns hooking off class-wide.
     */
    public synchronized boolean hookProtocol(String protocol) {
        try {
            Map<String, URLStreamHandler> streamHandlers = (Map) streamHandlersField.get(null);
            URLStreamHandler handler = streamHandlers.get(protocol);
            if (handler == null) {
                log.log('w',"UnExpected Handler for %s is null",protocol);
                return false;
            }
            // Unwrapping an existing wrapper makes a rehook wrap the original handler again.
            // Repeated installs therefore replace the wrapper instead of nesting one inside
            // another, and the new wrapper picks up the current dispatcher.
            if (handler instanceof HookedStreamHandler) {
                handler = ((HookedStreamHandler)handler).delegate;
            }
            log.log('i', "Hooking handler %s for protocol %s with URLStreamHandlerInterceptor", handler.getClass().getName(), protocol);
            // create an instance of a protocol stream handler interceptor that delegates all functionality to the original handler,
            // and wraps the connections it opens so their content is reported to the dispatcher.
            HookedStreamHandler hookedHandler = new HookedStreamHandler(dispatcher, handler);
            // replace the original handler in URL's global streamHandlers map with the interceptor
            streamHandlers.put(protocol, hookedHandler);
            // Only a weak reference is kept here; the strong reference is the one held by URL's
            // handler map.
            hookedHandlers.add(new WeakReference<>(hookedHandler));
            return true;
        } catch (IllegalAccessException e) {
            // Either failure means the map cannot be used, so later installHooks calls skip both
            // the lookup and the hooking.
            hookState = DISABLED;
            hookedHandlers = Collections.unmodifiableList(new ArrayList<WeakReference<HookedStreamHandler>>());
            log.logException('e', "Exception while trying to obtain streamHandlers field of URL", e);
        } catch (ClassCastException cce) {
            hookState = DISABLED;
            hookedHandlers = Collections.unmodifiableList(new ArrayList<WeakReference<HookedStreamHandler>>());
            log.logException('e', "Exception when trying to cast streamHandlers field to Map<String, URLStreamHandler>", cce);
        }
        return false;
    }

    /**
     * Reads settings, which onSessionUpdate assigns; applyConfiguration calls this only once
     * dispatcher exists, and dispatcher is created in that same update.
     */
    public void installHooks() {
        // With raw capture off, the live wrappers are switched off and nothing new is hooked.
        if (!settings.isEnabled(CaptureFeature.rawCapture)) {
            restoreHandlers();
            return;
        }
       
        // The field lookup runs at most once, because after either success or failure the state is
        // no longer ENABLED.
        if (hookState == ENABLED) {
            try {
                Class streamHandlerClass = URL.class;
                // The field name comes from ReflectionHelper.streamHandlersFieldName;
                // setAccessible lets get read the field whatever its access modifier is.
                streamHandlersField = streamHandlerClass.getDeclaredField(ReflectionHelper.streamHandlersFieldName);
                streamHandlersField.setAccessible(true);
                hookState = INSTALLED;
            } catch (Exception e) {
                log.logException('e', "Failed to initialize reflection fields for URL hooking", e);
                hookState = DISABLED;
                hookedHandlers = Collections.unmodifiableList(new ArrayList<WeakReference<HookedStreamHandler>>());
            }
        }

        if (hookState == INSTALLED && isProtocolSupported("http") && isProtocolSupported("https")) {
            if (ReflectionHelper.hasFirebasePerf) {
                log.log('s',"Running in parallel with firebase performance");
                firebaseActive = true;
            }
            // Starts a fresh tracking list, which also replaces an unmodifiable empty list left by
            // an earlier failure.
            hookedHandlers = Collections.synchronizedList(new ArrayList<WeakReference<HookedStreamHandler>>());
            // The or short-circuits: if http fails to hook, https is not attempted. If http
            // succeeds and https fails, the warning is still logged.
            if (!hookProtocol("http") || !hookProtocol("https")) {
                log.log('w',"Hooking http and https protocol failed");
            }
        }
    }
    
    @Override
    public void applyConfiguration(Configuration configurationState) {
        // Does nothing until onSessionUpdate has created the dispatcher, which also guarantees
        // that settings is assigned before installHooks reads it.
        if (dispatcher != null) {
            // The lock on the dispatcher covers only the config update and is released before
            // installHooks runs.
            synchronized (dispatcher) {
                dispatcher.config.applyConfiguration(configurationState);
            }
            installHooks();
            // firebaseActive is set only when ReflectionHelper.hasFirebasePerf was true during an
            // install. The notice is stored into the configuration state passed in.
            if (firebaseActive) {
                String msg = "We’ve detected both Firebase performance monitoring and Acme Insight are activated, Please consider using only one of the two";
                configurationState.put(msg, "warnMsg");
            }
        }
    }

    @Override
    public void onSessionStart() {
        restoreHandlers();
    }

    @Override
    public void onSessionUpdate(ValueResolver resolver) {
        // Each numbered resolve returns the object that is cast on that line; settings must be
        // assigned before installHooks reads it.
        settings = (FeatureCapabilities) resolver.resolve(12);
        EventDispatcher eventDispatcher = (EventDispatcher) resolver.resolve(4);
        Configuration config = (Configuration) resolver.resolve(11);
        TaskExecutor executor = (TaskExecutor) resolver.resolve(10);
        // A new reporter is built on every update. When raw capture is on, installHooks then
        // rewraps the original handlers so that the wrappers in the map report to this reporter.
        dispatcher = new RawHttpReporter(eventDispatcher, config, executor);
        installHooks();
    }

    @Override
    public void onSessionEnd() {
        // the stopped SDK captures nothing more: the installed interceptors pass connections through
        restoreHandlers();
    }

    /**
     * Takes the place of one protocol's original handler in URL's map. Each override looks up the
     * matching method on the delegate once, caches it in delegates, and calls it by reflection;
     * those URLStreamHandler methods are protected, so each one is made accessible first.
     */
    public static final class HookedStreamHandler extends URLStreamHandler implements SessionListener {
        public static final Logger log = LoggerFactory.getLogger(HookedStreamHandler.class);
        public final URLStreamHandler delegate;
        /**
         * Holds the ids whose delegate call threw SecurityException; calls with these ids use the
         * inherited URLStreamHandler code from then on.
         */
        public final Set<String> disabledMethods;
        /**
         * Maps a per-overload id to its cached Method. Ids differ from method names so that
         * overloads, such as the two openConnection and the two setURL methods, get separate
         * entries.
         */
        public final ConcurrentHashMap delegates;
        public final RawHttpReporter dispatcher;
        /**
         * Set false by onSessionStart and true by the constructor and by onSessionUpdate; while it
         * is false, filterConnection returns connections unwrapped.
         */
        public boolean enabled;

        public HookedStreamHandler(RawHttpReporter dispatcher, URLStreamHandler delegate) {
            delegates = new ConcurrentHashMap();
            disabledMethods = Collections.synchronizedSet(new HashSet<String>());
            this.delegate = delegate;
            this.dispatcher = dispatcher;
            enabled = true;
        }

        /**
         * An exception thrown by the delegate is rethrown unchanged, so callers see the same
         * failure they would see without the hook; openConnection names the IOException it may
         * pass on as E. Access failures are logged, and null is returned.
         */
        @SuppressWarnings("unchecked")
        public <E extends Exception> Object invokeOriginal(Method delegateMethod, Object... parameters) throws E {
            URLStreamHandler delegate = this.delegate;
            try {
                return delegateMethod.invoke(delegate, parameters);
            } catch (InvocationTargetException e) {
                log.log('e',
                        "InvocationTargetException Exception %s when trying to invoke method %s with %d parameters on class %s",
                        e.getMessage(), delegateMethod.getName(), parameters.length, delegate.getClass().getName());
                // A RuntimeException cause, such as SecurityException, reaches the callers' catch
                // blocks this way. A cause that is an Error falls through to return null.
                if (e.getCause() instanceof Exception) {
                    throw (E) e.getCause();
                }
            } catch (IllegalAccessException e) {
                log.log('e',
                        "IllegalAccessException Exception %s when trying to invoke method %s with %d parameters on class %s",
                        e.getMessage(), delegateMethod.getName(), parameters.length, delegate.getClass().getName());
            }
            return null;
        }

        /**
         * Picks the first filter rule that CaptureFilter.isUrlAllowed accepts, so rule order
         * decides which maxPayLoadSize applies: if two rules both allow a URL, the first rule's
         * size limit is used.
         */
        public URLConnection filterConnection(URL url, URLConnection connection) {
            FiltersModel filter = null;
            for (FiltersModel model : dispatcher.config.filterRules) {
                if (CaptureFilter.isUrlAllowed(model, url)) {
                    filter = model;
                    break;
                }
            }
            // A disabled wrapper, a null URL or no matching rule leaves the delegate's connection
            // untouched.
            if (!enabled || url == null || filter == null) {
                log.log('d', "filter out payload for url %s", url);
                return connection;
            }
            // HTTPS is tested first because HttpsURLConnection extends HttpURLConnection. Any
            // other connection is cast to HttpURLConnection, so the delegate must return that
            // type.
            boolean isSecured = connection instanceof HttpsURLConnection;
            int maxContentSize = filter.maxPayLoadSize;
            return isSecured ? new MonitoredHttpsConnection(url, (HttpsURLConnection) connection, dispatcher, maxContentSize) :
                    new InstrumentedConnection(url, (HttpURLConnection) connection, dispatcher, maxContentSize);
        }

        /**
         * Caches the Method under id. It throws TaskExecutionException when no class, from the
         * delegate's class up to URLStreamHandler, declares the method with exactly these
         * parameter types.
         */
        public void registerDelegate(String id, String delegatedMethodName, Class<?>... parametersClasses) {
            Class delegatorClass = delegate.getClass();
            Method delegateClass = null;
            // walk up the handler's class hierarchy until the method is found
            while (delegateClass == null && URLStreamHandler.class.isAssignableFrom(delegatorClass)) {
                try {
                    // getDeclaredMethod sees only methods declared on that exact class. The loop
                    // stops once the class is no longer a URLStreamHandler, so URLStreamHandler is
                    // the last class searched. For example, a handler that does not override
                    // hashCode(URL) misses on its own class, logs a warning, and finds the method
                    // on URLStreamHandler.
                    delegateClass = delegatorClass.getDeclaredMethod(delegatedMethodName, parametersClasses);
                    delegateClass.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    log.log('w', "Failed getting method %s with %d parameters from class %s",
                            delegatedMethodName, parametersClasses.length, delegatorClass.getName());
                }
                if (delegateClass == null) {
                    delegatorClass = delegatorClass.getSuperclass();
                }
            }
            if (delegateClass == null) {
                log.log('e', "Failed getting method %s for class %s cannot delegate execution...",
                        delegatedMethodName, delegate.getClass().getName());
                throw new TaskExecutionException("Examplesoft java.net.URL Hooking manager could not delegate call to method " +
                        delegatedMethodName + " of class " + delegate.getClass().getName() + ". Please contact examplesoft support");
            }
            // If two threads register the same id at once, the later put simply replaces the entry
            // with an equivalent Method.
            delegates.put(id, delegateClass);
        }

        /***
         * The below methods are the methods of java.net.URLStreamHandler.
         * Each one delegates to the original handler and falls back to the default
         * implementation when the delegate method cannot be accessed.
         ***/

        @Override
        public boolean equals(URL url, URL url1) {
            // All overrides below share this flow: a disabled id goes straight to the inherited
            // code; otherwise the Method is registered on first use and invoked, and a
            // SecurityException disables the id and falls back for the current call as well.
            if (disabledMethods.contains("equals")) {
                return super.equals(url, url1);
            }
            if (!delegates.containsKey("equals")) {
                registerDelegate("equals", "equals", URL.class, URL.class);
            }
            try {
                // Casting the Object result unboxes the delegate's boolean.
                return (boolean) invokeOriginal((Method) delegates.get("equals"), url, url1);
            } catch (SecurityException ex) {
                disabledMethods.add("equals");
                return super.equals(url, url1);
            }
        }

        @Override
        public int getDefaultPort() {
            if (disabledMethods.contains("getDefaultPort")) {
                return super.getDefaultPort();
            }
            if (!delegates.containsKey("getDefaultPort")) {
                // No parameter types are given, so the no-argument method is found and then
                // invoked with an empty argument array.
                registerDelegate("getDefaultPort", "getDefaultPort");
            }
            try {
                return (int) invokeOriginal((Method) delegates.get("getDefaultPort"));
            } catch (SecurityException ex) {
                disabledMethods.add("getDefaultPort");
                return super.getDefaultPort();
            }
        }

        @Override
        public InetAddress getHostAddress(URL url) {
            if (disabledMethods.contains("getHostAddress")) {
                return super.getHostAddress(url);
            }
            if (!delegates.containsKey("getHostAddress")) {
                registerDelegate("getHostAddress", "getHostAddress", URL.class);
            }
            try {
                return (InetAddress) invokeOriginal((Method) delegates.get("getHostAddress"), url);
            } catch (SecurityException ex) {
                disabledMethods.add("getHostAddress");
                return super.getHostAddress(url);
            }
        }

        @Override
        public int hashCode(URL url) {
            if (disabledMethods.contains("hashCode_URL")) {
                return super.hashCode(url);
            }
            if (!delegates.containsKey("hashCode_URL")) {
                // The id has a suffix while the name looked up is plain hashCode; the same id
                // string must appear in all of its uses.
                registerDelegate("hashCode_URL", "hashCode", URL.class);
            }
            try {
                return (int) invokeOriginal((Method) delegates.get("hashCode_URL"), url);
            } catch (SecurityException ex) {
                disabledMethods.add("hashCode_URL");
                return super.hashCode(url);
            }
        }

        @Override
        public boolean hostsEqual(URL url, URL url1) {
            if (disabledMethods.contains("hostsEqual_URL_URL")) {
                return super.hostsEqual(url, url1);
            }
            if (!delegates.containsKey("hostsEqual_URL_URL")) {
                registerDelegate("hostsEqual_URL_URL", "hostsEqual", URL.class, URL.class);
            }
            try {
                return (boolean) invokeOriginal((Method) delegates.get("hostsEqual_URL_URL"), url, url1);
            } catch (SecurityException ex) {
                disabledMethods.add("hostsEqual_URL_URL");
                return super.hostsEqual(url, url1);
            }
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            // Unlike the other methods, openConnection has no disabled-method fallback. A failed
            // lookup throws, the delegate's own failure to connect reaches the caller, and an
            // access failure passes null on to filterConnection.
            if (!delegates.containsKey("openConnection_url")) {
                registerDelegate("openConnection_url", "openConnection", URL.class);
            }
            URLConnection connection = (URLConnection) this.<IOException>invokeOriginal((Method) delegates.get("openConnection_url"), url);
            // Every connection opened through this handler passes through filterConnection, which
            // decides whether it gets wrapped.
            return filterConnection(url, connection);
        }

        @Override
        public void parseURL(URL url, String s, int i, int i1) {
            if (disabledMethods.contains("parseURL_url_spec_start_end")) {
                super.parseURL(url, s, i, i1);
                return;
            }
            if (!delegates.containsKey("parseURL_url_spec_start_end")) {
                registerDelegate("parseURL_url_spec_start_end", "parseURL",
                        URL.class, String.class, int.class, int.class);
            }
            // URLStreamHandler.setURL throws SecurityException when the URL's handler is not the
            // object it runs on. A URL parsed through this wrapper has the wrapper as its handler,
            // so a delegate parseURL that ends in setURL is refused, and from then on this id runs
            // the wrapper's own inherited parseURL.
            try {
                invokeOriginal((Method) delegates.get("parseURL_url_spec_start_end"), url, s, i, i1);
            } catch (SecurityException ex) {
                disabledMethods.add("parseURL_url_spec_start_end");
                super.parseURL(url, s, i, i1);
            }
        }

        @Override
        public void onSessionStart() {
            // Works as the off switch used by UrlHookManager.restoreHandlers; connections opened
            // afterwards are returned unwrapped.
            enabled = false;
        }

        @Override
        public void onSessionUpdate(ValueResolver resolver) {
            // Turns wrapping back on for connections opened afterwards.
            enabled = true;
        }

        @Override
        public void onSessionEnd() {
            // no-op
        }

        @Override
        public boolean sameFile(URL url, URL url1) {
            if (disabledMethods.contains("sameFilel_URL_URL")) {
                return super.sameFile(url, url1);
            }
            // The id spelling differs from the method name but is used consistently in all four
            // places.
            if (!delegates.containsKey("sameFilel_URL_URL")) {
                registerDelegate("sameFilel_URL_URL", "sameFile", URL.class, URL.class);
            }
            try {
                return (boolean) invokeOriginal((Method) delegates.get("sameFilel_URL_URL"), url, url1);
            } catch (SecurityException ex) {
                disabledMethods.add("sameFilel_URL_URL");
                return super.sameFile(url, url1);
            }
        }

        @Override
        public void setURL(URL url, String protocol, String host, int port, String file, String ref) {
            if (disabledMethods.contains("setURL_URL_protocol_host_port_file_ref")) {
                super.setURL(url, protocol, host, port, file, ref);
                return;
            }
            if (!delegates.containsKey("setURL_URL_protocol_host_port_file_ref")) {
                registerDelegate("setURL_URL_protocol_host_port_file_ref", "setURL",
                        URL.class, String.class, String.class, int.class, String.class, String.class);
            }
            try {
                // The port is boxed into the argument array and unboxed by Method.invoke. A
                // SecurityException from the delegate, thrown when the URL's handler is this
                // wrapper and not the delegate, is caught below and sends this id to the inherited
                // setURL.
                invokeOriginal((Method) delegates.get("setURL_URL_protocol_host_port_file_ref"), url, protocol, host, port, file, ref);
            } catch (SecurityException ex) {
                disabledMethods.add("setURL_URL_protocol_host_port_file_ref");
                super.setURL(url, protocol, host, port, file, ref);
            }
        }

        @Override
        public String toExternalForm(URL url) {
            if (disabledMethods.contains("toExternalForm_url")) {
                return super.toExternalForm(url);
            }
            if (!delegates.containsKey("toExternalForm_url")) {
                registerDelegate("toExternalForm_url", "toExternalForm", URL.class);
            }
            try {
                // The delegate's String is returned as is; an access failure yields null.
                return (String) invokeOriginal((Method) delegates.get("toExternalForm_url"), url);
            } catch (SecurityException ex) {
                disabledMethods.add("toExternalForm_url");
                return super.toExternalForm(url);
            }
        }

        @Override
        public URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if (!delegates.containsKey("openConnection_url_proxy")) {
                registerDelegate("openConnection_url_proxy", "openConnection", URL.class, Proxy.class);
            }
            // Same flow as openConnection(URL), with the proxy passed through to the delegate;
            // both overloads end in filterConnection.
            URLConnection connection = (URLConnection) this.<IOException>invokeOriginal((Method) delegates.get("openConnection_url_proxy"), url, proxy);
            return filterConnection(url, connection);
        }

        @Override
        public void setURL(URL url, String protocol, String host, int port, String authority, String userInfo, String path, String query, String ref) {
            if (disabledMethods.contains("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref")) {
                super.setURL(url, protocol, host, port, authority, userInfo, path, query, ref);
                return;
            }
            if (!delegates.containsKey("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref")) {
                // The nine parameter types must match the delegate's declaration exactly, with
                // int.class for the port, or registerDelegate throws.
                registerDelegate("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref", "setURL",
                        URL.class, String.class, String.class, int.class, String.class, String.class, String.class, String.class, String.class);
            }
            try {
                invokeOriginal((Method) delegates.get("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref"),
                        url, protocol, host, port, authority, userInfo, path, query, ref);
            } catch (SecurityException ex) {
                disabledMethods.add("setURL_URL_protocol_host_port_authority_userInfo_path_query_ref");
                // The fallback runs inherited code on the wrapper, which is the URL's handler, so
                // the handler check in setURL passes.
                super.setURL(url, protocol, host, port, authority, userInfo, path, query, ref);
            }
        }
    }
}
