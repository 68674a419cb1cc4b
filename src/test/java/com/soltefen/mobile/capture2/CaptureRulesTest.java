package com.soltefen.mobile.capture2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.ActionPattern;
import com.soltefen.mobile.capture3.PayloadProcessor;
import com.soltefen.mobile.capture3.RequestParser;
import com.soltefen.mobile.capture3.ThirdPartyRule;
import com.soltefen.mobile.settings.ConfigNode;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MaskingModes;

import java.util.Collection;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    @Test
    public void filteringRuleChecksHostRegexAndContentType() throws Exception {
        CaptureFilter filter = new CaptureFilter();
        filter.applyConfiguration(new ConfigNode(JsonUtils.toMap("{\"rawCapture\": {\"filteringRules\": [{\"hosts\": [\"example.org\"],"
                + " \"urlRegexToExclude\": [\"/login\"], \"contentType\": [\"json\"]}]}}"), 0, MaskingModes.instance));
        FiltersModel rule = filter.filterRules.get(0);

        assertTrue(CaptureFilter.isUrlAllowed(rule, new URL("https://api.example.org/profile")));
        assertFalse(CaptureFilter.isUrlAllowed(rule, new URL("https://api.example.org/LOGIN")));
        assertFalse(CaptureFilter.isUrlAllowed(rule, new URL("https://other.net/profile")));
        // the report server's own requests are never captured
        assertFalse(CaptureFilter.isUrlAllowed(rule, new URL("https://api.example.org/thickclient/report/116")));
        assertEquals(CaptureFilter.errorStatusCodes, rule.statusCodes);
        assertTrue(CaptureFilter.matchesContentType(rule, Collections.singletonList("application/json; charset=utf-8")));
        assertFalse(CaptureFilter.matchesContentType(rule, Collections.singletonList("text/html")));
    }

    @Test
    public void maskFieldZeroesTheValueAndDropPayloadTheBody() {
        byte[] body = "{\"user\":{\"mobile\":\"98765\",\"name\":\"A\"}}".getBytes(StandardCharsets.UTF_8);
        HttpPayload payload = new HttpPayload(Collections.emptyMap(), body, body.length, false, 0);

        HttpPayload masked = PayloadProcessor.applyMasking(payload,
                Collections.singletonList(new ActionPattern("mobile".getBytes(StandardCharsets.UTF_8), 2)));
        assertArrayEquals("{\"user\":{\"mobile\":\"00000\",\"name\":\"A\"}}".getBytes(StandardCharsets.UTF_8), masked.body);

        HttpPayload dropped = PayloadProcessor.applyMasking(payload,
                Collections.singletonList(new ActionPattern("mobile".getBytes(StandardCharsets.UTF_8), 1)));
        assertNull(dropped.body);
        assertEquals(0L, dropped.size);
    }

    @Test
    public void bodyRuleSkipsALongerKeyAndStillFindsItsOwn() {
        RequestParser.PayloadParser parser = new RequestParser().new PayloadParser();
        ThirdPartyRule.RuleCriteria criteria = new ThirdPartyRule.RuleCriteria("r1",
                Collections.singletonList("mobile"), Collections.singletonList("id"));
        byte[] body = "{\"identity\":{\"mobile\":\"1\"},\"id\":{\"mobile\":\"2\"}}".getBytes(StandardCharsets.UTF_8);

        Collection<Map<String, Object>> found = parser.parseJsonPayload(Collections.singletonList(criteria), body);

        assertNotNull(found);
        assertEquals(1, found.size());
        assertEquals("2", found.iterator().next().get("mobile"));
    }

    @Test
    public void hookedHandlerPassesOnTheOriginalHandlersFailureToConnect() throws Exception {
        URLStreamHandler refusing = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new ConnectException("refused");
            }
        };
        UrlHookManager.HookedStreamHandler hooked = new UrlHookManager.HookedStreamHandler(new RawHttpReporter(null,
                new ConfigNode(JsonUtils.toMap("{\"rawCapture\": {\"filteringRules\": [{\"statusCodes\": [200]}]}}"), 0, MaskingModes.instance), null), refusing);

        IOException failure = assertThrows(IOException.class, () -> new URL(null, "http://localhost/profile", hooked).openConnection());
        assertEquals("refused", failure.getMessage());
    }

    @Test
    public void dropPayloadRuleOnAnExchangeWithoutRequestLeavesNoRequest() {
        assertNull(PayloadProcessor.applyMasking(null,
                Collections.singletonList(new ActionPattern("mobile".getBytes(StandardCharsets.UTF_8), 1))));
    }
}
