/*
 * Makes itself the process-wide default uncaught-exception handler, sends each crash to a
 * CrashReporter, then passes it to the handler it replaced. install must run before any crash
 * reaches it. When installed over another CrashHandler it takes that handler's predecessor
 * instead, so one CrashHandler never chains to another. applyConfiguration sets collectAllThreads
 * from the crashRecording node. The static last-crash reference and time are shared by every
 * instance.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public final class CrashHandler implements Thread.UncaughtExceptionHandler, QueryRule {

    public static final Logger log = LoggerFactory.getLogger(CrashHandler.class);
    public static WeakReference<Throwable> lastCrashRef;
    public static long lastCrashTime;

    public final CrashReporter reporter;
    public Thread.UncaughtExceptionHandler previousHandler;
    public boolean collectAllThreads;

    public CrashHandler(CrashReporter reporter) {
        this.reporter = reporter;
        collectAllThreads = false;
    }

    public final void install() {
        Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultExceptionHandler == null) {
            log.log('d', "DefaultUncaughtException is empty");
        } else {
            log.log('d', "Replacing current application UncaughtExceptionHandler %s with Acme UncaughtExceptionHandler", defaultExceptionHandler);
            if(defaultExceptionHandler instanceof CrashHandler){
                previousHandler = ((CrashHandler)defaultExceptionHandler).previousHandler;
            }
            else {
                previousHandler = defaultExceptionHandler;
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    @Override
    public final void applyConfiguration(Configuration config) {
        collectAllThreads = (Boolean) config.getNode("crashRecording").getValue(Boolean.FALSE, "collectAllThreads");
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            // A crash is dropped, without reporting or chaining, when it is the identical
            // Throwable object last recorded and arrived under 60,000 ms later. For example, the
            // same exception rethrown 30 s after the first crash is dropped, but 61 s later it is
            // handled again.
            Throwable lastCrash = lastCrashRef != null ? lastCrashRef.get() : null;
            // check if not in recursive exception
            if (lastCrash != null && lastCrash == e && System.currentTimeMillis() - lastCrashTime < 60_000) {
                log.log('w', "we in recursive call");
                return;
            }
        } catch (Exception ee) {
            log.logException('s', "error while checking recursive call", ee);
            return;
        }

        try {
            reporter.reportCrash(t, e, collectAllThreads);
        } catch(Exception ex) {
            log.logException('s', "Exception while processing uncaught excretion", ex);
        }
        finally {
            // These steps sit in finally, so they run even when reportCrash throws: the guard is
            // armed and the previous handler still receives the crash. The WeakReference leaves
            // the Throwable free to be garbage collected.
            lastCrashTime = System.currentTimeMillis();
            lastCrashRef = new WeakReference<>(e);
            if(previousHandler != null){
                previousHandler.uncaughtException(t, e);
            }
        }
    }
}
