/*
 * Fetches the agent configuration on a TaskExecutor and reports it through a FetchCallback.
 * fetchConfig sets inProgress and schedules a FetchTask, whose run calls fetch, clears inProgress
 * in a finally block, then invokes the callback. When the session's isEnabled flag is false, fetch
 * generates a key, sends it encrypted with the public key from the server's key configuration in a
 * request header, and decrypts the returned configuration with that key. A SchedulerException
 * during the fetch shuts the agent context down and skips the callback.
 */
package com.soltefen.mobile.agent;

import android.text.TextUtils;
import android.util.Base64;

import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.crypto.CipherEncryptor;
import com.soltefen.mobile.crypto.CryptoRegistry;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.exceptions.SoltefenException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.scheduling.ApplicationNotDefinedException;
import com.soltefen.mobile.scheduling.SchedulerException;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigFetcher {

    public static final Logger logger = LoggerFactory.getLogger(ConfigFetcher.class);
    /**
     * True from the call to fetchConfig until the scheduled task's run finishes.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    public final TaskExecutor scheduler;
    public final AgentContext agentContext;
    public final SessionState session;

    public ConfigFetcher(TaskExecutor scheduler, AgentContext agentContext, SessionState session) {
        this.scheduler = scheduler;
        this.agentContext = agentContext;
        this.session = session;
    }

    /**
     * onResult gets the configuration text or an error message with the success flag; onError gets
     * only a scheduling conflict raised inside fetchConfig.
     */
    public interface FetchCallback {

        void onResult(String result, boolean success);

        void onError(TaskAlreadyScheduledException e);
    }

    public void fetchConfig(FetchCallback callback, ReportUploader report) {
        inProgress.set(true);
        try {
            // Runs with zero delay; the session flag is read once here, so a later change doesn't
            // affect an already scheduled task.
            scheduler.schedule(0, TaskExecutor.TaskKind.Service, new FetchTask(callback, report, session.isEnabled()), false);
        } catch (TaskAlreadyScheduledException ex) {
            logger.logException('e', "Failed to fetch configuration", ex);
            callback.onError(ex);
        }
    }

    public final class FetchTask implements Runnable {

        public final FetchCallback callback;
        public final BatchSource request;
        /**
         * Holds session.isEnabled(); when false, fetch performs the key exchange and decryption.
         */
        public final boolean encrypted;

        public FetchTask(FetchCallback callback, ReportUploader report, boolean encrypted) {
            this.callback = callback;
            this.request = report;
            this.encrypted = encrypted;
        }

        /**
         * An ApplicationNotDefinedException gives success with no configuration text, a
         * ConnectException gives failure with its message, and otherwise the result is success
         * with the fetched, and when needed decrypted, configuration.
         */
        public DispatchResult fetch() {
            String result;
            byte[] defaultKeyBytes = null;
            try {
                HashMap<String, String> headers = null;
                // a freshly generated key is sent encrypted with the server's public key
                // and then used to decrypt the returned configuration
                if (!encrypted) {
                    defaultKeyBytes = CryptoRegistry.generateDefaultKey();
                    String keyConfig = ((ReportUploader) request).fetchKeyConfig();
                    String publicCertificate = ConfigFetcher.extractPublicKey(keyConfig);
                    String decryptedKey = encryptKey(defaultKeyBytes, publicCertificate);
                    headers = new HashMap<>(1);
                    headers.put("X-Glassbox-Client-Key", decryptedKey);
                }
                // headers stays null when encrypted is true, so no client key is sent.
                result = ((ReportUploader) request).fetchConfiguration(headers);
                if (!encrypted) {
                    // The same key bytes sent in the header are Base64-encoded without line breaks
                    // to build the decrypting encryptor.
                    String encodedKey = Base64.encodeToString(defaultKeyBytes, Base64.NO_WRAP);
                    CipherEncryptor modeEncryptor =
                            (CipherEncryptor) CryptoRegistry.INSTANCE.createEncryptor(
                                    5, null, encodedKey
                            );
                    result = modeEncryptor.decrypt(result);
                }
            } catch (ApplicationNotDefinedException ex) {
                logger.log('w', ex.getMessage());
                return new DispatchResult(true);

            } catch (ConnectException ex) {
                return new DispatchResult(false, ex.getMessage());

            }

            return new DispatchResult(true, result);
        }

        @Override
        public void run() {
            DispatchResult result = null;
            try {
                result = fetch();
            } catch (SchedulerException e) {
                if (agentContext != null) {
                    AgentContext context = (AgentContext) agentContext;
                    AgentContext.logger.log('e', "Security violation encountered, shutting down.");
                    context.shutdown();
                    context.configUpdater.reportError(new SoltefenException("Security violation encountered, shutting down."));
                }
            } finally {
                // Cleared even when fetch throws, so a failed fetch doesn't leave inProgress set.
                inProgress.set(false);
            }
            if (result != null) {
                callback.onResult(result.message, result.success);
            }
        }
    }

    /**
     * Example: {"key":"abc","n":"1"} returns abc. Invalid JSON, or a missing or empty "key" entry,
     * throws SecurityException.
     */
    public static String extractPublicKey(String message) {
        String key;

        try {
            JSONObject jsonKey = new JSONObject(message);

            HashMap<String, String> values = new HashMap<>();
            Iterator<String> names = jsonKey.keys();
            while (names.hasNext()) {
                String name = names.next();
                values.put(name, jsonKey.getString(name));
            }
            key = values.get("key");


        } catch (JSONException je) {
            // The logged argument is null, so the response text does not reach the log.
            Object[] ex = new Object[]{
                    null
            };
            logger.log('e', "Can't pull public key from response message=%s", ex);
            throw new SecurityException("Can't pull public key from response");

        }

        if (TextUtils.isEmpty(key)) {
            throw new SecurityException("Can't decrypt, empty public key");
        }

        return key;

    }

    /**
     * Returns the Base64 text of key encrypted with publicKey by the encryptor the registry
     * creates for these settings.
     */
    private static String encryptKey(byte[] key, String publicKey) {
        CipherEncryptor rsaEncryptor =
                (CipherEncryptor) CryptoRegistry.INSTANCE.createEncryptor(
                        3, null, publicKey
                );
        return rsaEncryptor.encryptToBase64(key);
    }
}
