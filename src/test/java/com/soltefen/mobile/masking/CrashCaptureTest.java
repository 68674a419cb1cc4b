package com.soltefen.mobile.masking;

import static com.soltefen.mobile.AgentTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkManager;

import com.soltefen.mobile.Agent;
import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.crypto.DatabaseHelper;
import com.soltefen.mobile.crypto.SqliteEventStore;
import com.soltefen.mobile.settings.ConfigManager;
import com.soltefen.mobile.settings.EncryptionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import reportserver.ReportServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CrashCaptureTest {

    private final List<Throwable> chained = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler original;
    private ReportServerStandIn server;
    private AgentContext agent;

    @Before
    public void setUp() throws Exception {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> chained.add(error));
        server = new ReportServerStandIn(new File("stubs/server/soltefen-config.json"));
        server.start(0);
    }

    @After
    public void tearDown() {
        if (agent != null) {
            agent.shutdown();
        }
        Thread.setDefaultUncaughtExceptionHandler(original);
        server.stop();
    }

    private AgentContext start() throws InterruptedException {
        Agent.context = null;
        AgentContext started = Agent.start(RuntimeEnvironment.getApplication(), server.address(), "116");
        // installed, and the start's background tasks (the backup crawler) done
        await(() -> Thread.getDefaultUncaughtExceptionHandler() == started.crashHandler
                && started.dispatcher.pendingOf(TaskExecutor.TaskKind.Custom).isEmpty());
        return started;
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    private boolean crashArrived(String message) {
        return server.events().stream().anyMatch(e -> e.json.contains("\"crashReport\"") && e.json.contains(message));
    }

    @Test
    public void uncaughtExceptionIsSentAndChained() throws Exception {
        agent = start();
        crash("boom");
        // sent before the crash went on to the previous handler
        assertTrue(crashArrived("boom"));
        assertEquals(1, chained.size());
        assertEquals("boom", chained.get(0).getMessage());
    }

    @Test
    public void crashWithoutNetworkIsSavedAndReplayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        agent = start();
        // the crash ends the process: its periodic flush does not run after it
        WorkManager.getInstance(app).cancelUniqueWork("SoltefenEventFlush").getResult().get();
        crash("offline");
        SqliteEventStore backup = new SqliteEventStore(new DatabaseHelper(app, "GB.db", null, 68),
                EncryptionManager.fromConfig(ConfigManager.createRawConfig()), 500);
        await(() -> backup.getEventCount() > 0);
        assertEquals(1, backup.getEventCount());
        agent.shutdown();
        assertTrue(!crashArrived("offline"));

        // the network is back and the app starts again: the stored crash is replayed
        shadowOf(connectivity).setActiveNetworkInfo(online);
        agent = start();
        await(() -> crashArrived("offline"));
        assertTrue(crashArrived("offline"));
        assertEquals(0, backup.getEventCount());
    }
}
