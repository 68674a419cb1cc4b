package com.soltefen.mobile.capture2;

import static com.soltefen.mobile.AgentTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.soltefen.mobile.Agent;
import com.soltefen.mobile.AgentContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import reportserver.ReportServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HttpCaptureTest {

    private final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
    private AgentContext agent;
    private HttpServer backend;
    private ReportServerStandIn server;

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        if (agent != null) {
            agent.shutdown();
        }
        if (backend != null) {
            backend.stop(0);
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void appRequestArrivesAsMaskedExchange() throws Exception {
        backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/profile", ex -> {
            byte[] body = ("{\"name\":\"" + ex.getRequestHeaders().getFirst("X-Member") + "\",\"mobile\":\"9876543210\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.getResponseHeaders().set("X-Token", "secret");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        backend.createContext("/missing", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        backend.start();
        File config = File.createTempFile("soltefen", ".json");
        Files.write(config.toPath(), ("{\"monitorSession\": true, \"reportEventIntervalSec\": 1, \"batchReporting\": true,"
                + " \"useRpc\": false, \"threadExecutor\": true, \"sessionActivationEnabled\": false,"
                + " \"rawCapture\": {\"headersToMask\": [\"X-token\"], \"filteringRules\": [{\"statusCodes\": [200, 404]}],"
                + " \"masking\": [{\"urlRegex\": \"profile\", \"response\": {\"actions\": [{\"actionType\": \"maskField\", \"pattern\": \"mobile\"}]}}]}}")
                .getBytes(StandardCharsets.UTF_8));
        server = new ReportServerStandIn(config);
        server.start(0);
        Agent.context = null;
        agent = Agent.start(RuntimeEnvironment.getApplication(), server.address(), "116");
        await(() -> agent.urlHooks.hookedHandlers.size() == 2);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + backend.getAddress().getPort() + "/profile").openConnection();
        connection.setRequestProperty("X-Member", "Ann");
        try (InputStream in = connection.getInputStream()) {
            while (in.read() != -1) {
            }
        }

        await(() -> server.events().stream().anyMatch(e -> e.json.contains("/profile")));
        String json = server.events().stream().filter(e -> e.json.contains("/profile")).findFirst().get().json;
        JSONObject exchange = new JSONObject(json).getJSONObject("rawCapture");
        assertEquals("Ann", exchange.getJSONObject("request").getJSONObject("headers").getJSONArray("X-Member").getString(0));
        JSONObject response = exchange.getJSONObject("response");
        assertEquals("{\"name\":\"Ann\",\"mobile\":\"0000000000\"}",
                new String(Base64.getDecoder().decode(response.getString("payload")), StandardCharsets.UTF_8));
        // the JDK server sends header names in this spelling
        assertEquals("000000", response.getJSONObject("headers").getJSONArray("X-token").getString(0));

        // an error status: the body stream throws and the app then reads the status, which is reported
        HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:" + backend.getAddress().getPort() + "/missing").openConnection();
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        assertEquals(404, missing.getResponseCode());
        await(() -> server.events().stream().anyMatch(e -> e.json.contains("/missing")));
        json = server.events().stream().filter(e -> e.json.contains("/missing")).findFirst().get().json;
        assertEquals(404, new JSONObject(json).getJSONObject("rawCapture").getInt("statusCode"));
    }
}
