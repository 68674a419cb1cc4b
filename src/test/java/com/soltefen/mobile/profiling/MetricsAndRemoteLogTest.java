package com.soltefen.mobile.profiling;

import static com.soltefen.mobile.AgentTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.BatteryManager;

import com.soltefen.mobile.Agent;
import com.soltefen.mobile.AgentContext;
import com.soltefen.mobile.c_2;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLongArray;

import reportserver.ReportServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MetricsAndRemoteLogTest {

    private ReportServerStandIn server;
    private final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
    private AgentContext agent;

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        if (agent != null) {
            agent.shutdown();
        }
        if (server != null) {
            server.stop();
        }
    }

    private Optional<JSONObject> event(String key) {
        return server.events().stream().filter(e -> e.json.contains("\"" + key + "\"")).findFirst().map(e -> {
            try {
                return new JSONObject(e.json);
            } catch (Exception bad) {
                throw new IllegalStateException(bad);
            }
        });
    }

    @Test
    public void deviceInfoMetricsAndSevereLogMessagesArrive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
        server = new ReportServerStandIn(new File("stubs/server/soltefen-config.json"));
        server.start(0);
        Agent.context = null;
        agent = Agent.start(app, server.address(), "116");
        await(() -> agent.remoteLog.batching && agent.remoteLog.transport != null);
        // the memory sampler runs every 3 s
        Thread.sleep(3500);

        LoggerFactory.getLogger(MetricsAndRemoteLogTest.class).log('s', "report upload failed %d times", 3);
        c_2.a("BasicInfo", Collections.singletonMap("MatriId", "M1"));
        await(() -> event("debugMessage").isPresent() && event("custom").isPresent());

        // the device attributes (MB of RAM) and the event's metrics
        assertEquals(4096, event("custom").get().getJSONObject("device").getInt("ram"));
        JSONObject metrics = event("custom").get().getJSONObject("metrics");
        assertEquals(4L << 30, metrics.getLong("totalMemory"));
        assertEquals(0.85, metrics.getDouble("batteryLevel"), 0.001);
        assertEquals("report upload failed 3 times", event("debugMessage").get().getJSONObject("debug").getString("debugMessage"));
    }

    @Test
    public void cpuUsagesPairEachSampleWithTheNextOnceTheRingHasWrapped() {
        ProcCpuSampler.UsageRing ring = new ProcCpuSampler.UsageRing();
        ring.capacity = 8;
        ring.cpuTotals = new AtomicLongArray(8);
        ring.processTotals = new AtomicLongArray(8);
        // ten samples 100 CPU ticks apart; the process uses 10 ticks after even samples, 30 after odd ones
        long process = 50;
        for (int i = 0; i < 10; i++) {
            ring.cpuTotals.set(i % 8, 1000 + 100L * i);
            ring.processTotals.set(i % 8, process);
            process += i % 2 == 0 ? 10 : 30;
        }
        ring.index = 10 % 8;
        List<Integer> usages = new ArrayList<>();
        for (Integer usage : ring) {
            usages.add(usage);
        }
        // pairs (2,3) (4,5) (6,7) (8,9), oldest to newest
        assertEquals(Arrays.asList(10, 10, 10, 10), usages);
    }
}
