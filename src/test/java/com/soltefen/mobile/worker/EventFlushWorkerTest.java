package com.soltefen.mobile.worker;

import static com.soltefen.mobile.AgentTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.soltefen.mobile.Agent;
import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.c_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import reportserver.ReportServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class EventFlushWorkerTest {

    private ReportServerStandIn server;
    private final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
    private AgentContext agent;

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        if (agent != null) {
            agent.shutdown();
        }
        server.stop();
    }

    private static int flushWork(WorkManager workManager) {
        try {
            return workManager.getWorkInfosForUniqueWork("SoltefenEventFlush").get().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean arrived() {
        return server.events().stream().anyMatch(e -> e.json.contains("\"PhotoUpload\""));
    }

    @Test
    public void workerDrainsTheQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new ReportServerStandIn(new File("stubs/server/soltefen-config.json"));
        server.start(0);
        Agent.context = null;
        agent = Agent.start(app, server.address(), "116");
        WorkManager workManager = WorkManager.getInstance(app);
        // the SDK enqueues its periodic flush; the upload task is stopped so only the worker sends
        await(() -> Thread.getDefaultUncaughtExceptionHandler() == agent.crashHandler
                && !agent.dispatcher.pendingOf(TaskExecutor.TaskKind.Service).isEmpty());
        assertEquals(1, flushWork(workManager));
        agent.dispatcher.cancel(TaskExecutor.TaskKind.Service);

        c_2.a("PhotoUpload", Collections.singletonMap("count", "2"));
        Thread.sleep(2000);
        assertTrue(!arrived());
        workManager.enqueue(OneTimeWorkRequest.from(EventFlushWorker.class)).getResult().get();
        await(this::arrived);
        assertTrue(arrived());
    }
}
