/*
 * Runs ServiceRequests on behalf of a SoltefenService client and supplies the objects its handlers
 * need. processRequest records the caller's session state, builds the RequestHandlerRegistry on
 * first use through CommunicationFactory with this object as its context, and then dispatches,
 * turning exceptions into DispatchResults. As a CookieStore it keeps the session tokens, the
 * additional tokens and the challenge value it receives. As a ValueResolver it maps integer keys
 * to the context, itself, configuration-derived objects or device attributes.
 */
package com.soltefen.mobile.agent;

import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.scheduling.ConfigException;
import com.soltefen.mobile.scheduling.SchedulerException;
import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.settings.ChallengeKeyGenerator;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.EncryptionManager;
import com.soltefen.mobile.ssl.CookieStore;

import java.util.HashMap;

/**
 * A {@link SoltefenService} client context.
 */
public final class ServiceSession implements ValueResolver, CookieStore {

    public final Context context;
    public HashMap<String, String> sessionTokens;
    public HashMap<String, String> additionalTokens;
    public SessionState sessionState;
    /**
     * Null until the first processRequest; after that it is reused, so its ReportUploader stays
     * tied to the metadata passed on that first call.
     */
    public RequestHandlerRegistry requestHandlers;
    public static final Logger logger = LoggerFactory.getLogger(ServiceSession.class);
    public String cuid;

    public ServiceSession(Context context) {
        this.context = context;
        requestHandlers = null;
    }

    public final DispatchResult processRequest(ServiceRequest work, SessionState agentMetadata){
        // Stays NOT_SENT when a TaskExecutionException or any other unlisted exception escapes
        // before handle returns.
        DispatchResult status = DispatchResult.NOT_SENT;
        try {
            // Set before dispatch so that resolve(18), called from the handlers, sees this call's
            // session state.
            this.sessionState = agentMetadata;
            int action = work.action;
            if (requestHandlers == null) {
                logger.log('d', "instantiating service utils.");
                ReportUploader reporter = CommunicationFactory.buildSession(agentMetadata, this);
                requestHandlers = RequestHandlerRegistry.create(context, reporter);
            }
            status = requestHandlers.handle(work);
            logger.log('d', "Work request status for %s is %b", action, status.success);
        } catch (SchedulerException | ConfigException | SecurityException e) {
            // All three exception types produce a failed result with securityBreach set; only
            // SchedulerException also logs the certificate message.
            if(e instanceof SchedulerException) {
                // Remote server certificate is invalid.
                logger.log('e', "Security breach !!, remote server invalid certificate. canceling request");
            }
            status = new DispatchResult(false);
            status.securityBreach = true;
        } catch (TaskExecutionException e) {
            logger.logException('e', "Sdk Internal error was caught for action %s", e, work);
        } catch (Exception e) {
            logger.logException('e', "Exception when trying to perform action %s", e, work);
        }
        return status;
    }

    @Override
    public void storeCookies(HashMap values, boolean noop) {
        logger.log('d', "Setting session tokens %s", values.keySet());
        // A true flag replaces sessionTokens and a false flag replaces additionalTokens, each with
        // a fresh copy of values.
        if (noop) {
            sessionTokens = new HashMap<>(values);
        } else {
            additionalTokens = new HashMap<>(values);
        }
    }

    @Override
    public void saveChallenge(String value) {
        // A null or empty value leaves the previous cuid in place.
        if (!TextUtils.isEmpty(value)) {
            cuid = value;
        }
    }

    @Override
    public <T> T resolve(int action) {
        // Supported keys are 6, 11, 13, 15, 18 and 20; any other key throws
        // IllegalArgumentException, even though the default label is listed first.
        switch (action) {
            default:
                throw new IllegalArgumentException("Service " + action + " isn't supported for SoltefenService context");
            case 11: {
                return (T) ConfigManager.createRawConfig();
            }
            case 6: {
                return (T) context;
            }
            case 15: {
                return (T) this;
            }
            case 18: {
                // Gets the configuration through case 11; sessionState is null here if no request
                // has been processed yet.
                Configuration serverConfig = this.<Configuration>resolve(11);
                return (T) new ChallengeKeyGenerator(serverConfig,  context, sessionState);
            }
            case 20: {
                Configuration serverConfig = this.<Configuration>resolve(11);
                return (T) EncryptionManager.fromConfig(serverConfig);
            }
            case 13:
                return (T) DeviceInfoCollector.getDeviceAttributes(context);
        }
    }

}
