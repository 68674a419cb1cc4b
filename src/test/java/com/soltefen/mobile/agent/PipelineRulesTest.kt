package com.soltefen.mobile.agent

import android.util.Base64
import com.soltefen.mobile.Agent
import com.soltefen.mobile.AgentTestSupport.await
import com.soltefen.mobile.AgentTestSupport.idle
import com.soltefen.mobile.c_2
import com.soltefen.mobile.cookies.CookieStoreSource
import com.soltefen.mobile.cookies.WebViewCookieSource
import com.soltefen.mobile.event.ActionType
import com.soltefen.mobile.event.EventType
import com.soltefen.mobile.event2.EventImpl
import com.soltefen.mobile.event2.EventInfo
import com.soltefen.mobile.event2.EventQueue
import com.soltefen.mobile.event2.EventSynchronizer
import com.soltefen.mobile.settings.ConfigNode
import com.soltefen.mobile.settings.EncryptionManager
import com.soltefen.mobile.util.MaskingModes
import java.util.concurrent.LinkedBlockingDeque
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reportserver.ReportServerStandIn
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.net.CookieHandler
import java.net.HttpCookie
import java.security.KeyPairGenerator
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** Upload rules: the batch format and its encryption, retries and the server's cookie and challenge. */
@RunWith(RobolectricTestRunner::class)
class PipelineRulesTest {
    private val server = ReportServerStandIn(File("stubs/server/soltefen-config.json")).apply { start(0) }

    @After
    fun stop() {
        Agent.context?.shutdown()
        server.stop()
    }

    private fun customs(): List<String> =
        server.events().map { JSONObject(it.json) }.filter { it.has("custom") }.map { it.getJSONObject("custom").getString("name") }

    private fun send(name: String) {
        c_2.a(name, mapOf("k" to "v"))
        await { customs().contains(name) }
    }

    private fun startAgent() {
        val agent = Agent.start(RuntimeEnvironment.getApplication(), server.address(), "116")
        await { agent.config.currentConfig.has("encryptionPublicKey") }
    }

    private fun reports() = server.requests().filter { it.path == "/thickclient/report/116" }

    @Test
    fun batchIsGzippedLengthPrefixedRecordsUnderAnRsaWrappedAesKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val config = ConfigNode(hashMapOf<String, Any>("encryptionPublicKey" to Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)), 0, MaskingModes.instance)
        val events = mutableListOf<Any>(
            EventImpl("s1", EventType.custom, """{"a":1}""", null, 5, null, null, 1, null),
            EventImpl("s1", EventType.userEvent, """{"b":2}""", null, 7, null, "group", 1, null))
        val batch = BatchBuilder(EncryptionManager.fromConfig(config), null).createBatches(events, null).single() as EventImpl

        assertEquals(EventType.batchEvent, batch.eventType)
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        val aes = Cipher.getInstance("AES/ECB/PKCS5Padding")
        aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(rsa.doFinal(Base64.decode(batch.storageKey, Base64.DEFAULT)), "AES"))
        val records = DataInputStream(GZIPInputStream(ByteArrayInputStream(aes.doFinal(batch.metadataPayload))))
        val read = (0 until 2).map {
            val head = listOf(records.readInt(), records.readInt())
            val info = String(ByteArray(records.readInt()).also { records.readFully(it) })
            val data = String(ByteArray(records.readInt()).also { records.readFully(it) })
            "$head $info $data"
        }
        assertEquals(listOf("[5, ${EventType.custom.code}] {} {\"a\":1}",
            "[7, ${EventType.userEvent.code}] { \"encryptionKey\":\"group\"} {\"b\":2}"), read)
        assertEquals(-1, records.read())
    }

    @Test
    fun rejectedReportIsRetriedAndAServerErrorIsNot() {
        startAgent()
        server.rejectNext(2, 400)
        send("Retried")
        assertEquals(1, customs().count { it == "Retried" })
        assertTrue(reports().size >= 3)

        // 5xx counts as delivered: that report is not sent again
        server.rejectNext(1, 503)
        val before = reports().size
        c_2.a("Lost", mapOf("k" to "v"))
        await { reports().size > before }
        idle(2000)
        send("Next")
        assertFalse(customs().contains("Lost"))
        assertTrue(customs().contains("Next"))
    }

    @Test
    fun serverCookieAndChallengeGoBackWithTheNextReports() {
        startAgent()
        send("First")
        send("Second")
        val sent = reports()
        assertTrue(sent.size >= 2)
        assertNull(Regex("cls_e=([^&]+)").find(sent[0].query ?: ""))
        val cookie = Regex("CLSSID=([0-9a-f]+)").find(sent[1].cookie)!!.groupValues[1]
        val challenge = Regex("cls_e=([^&]+)").find(sent[1].query)!!.groupValues[1]
        sent.drop(1).forEach {
            assertTrue(it.cookie.contains("CLSSID=$cookie"))
            assertTrue(it.query.contains("cls_e=$challenge"))
        }
    }

    @Test
    fun onlyTheConfiguredCorrelationCookiesOfTheAppAreTaken() {
        val jar = java.net.CookieManager()
        jar.cookieStore.add(null, HttpCookie("JSESSIONID", "abc"))
        jar.cookieStore.add(null, HttpCookie("tracking", "x"))
        val previous = CookieHandler.getDefault()
        CookieHandler.setDefault(jar)
        try {
            assertEquals("JSESSIONID=abc", CookieStoreSource().getCookieHeader(setOf("JSESSIONID", "LB")))
            assertNull(CookieStoreSource().getCookieHeader(setOf("LB")))
        } finally {
            CookieHandler.setDefault(previous)
        }
    }

    @Test
    fun everyWhitelistedWebViewCookieIsTaken() {
        val url = "https://app.example/"
        android.webkit.CookieManager.getInstance().apply {
            setCookie(url, "JSESSIONID=abc")
            setCookie(url, "tracking=x")
            setCookie(url, "LB=node1")
        }
        val header = WebViewCookieSource(url).getCookieHeader(setOf("JSESSIONID", "LB"))
        assertEquals(setOf("JSESSIONID=abc", "LB=node1"), header.split(";").map { it.trim() }.toSet())
    }

    @Test
    fun storeIteratorReachesEventsOfEveryQueue() {
        val store = EventQueue<EventImpl>()
        store.offerAll(listOf(EventImpl("a", EventType.custom, "{}", null, 1, null, null, 1, null)))
        store.queuesByKey["b"] = LinkedBlockingDeque<EventImpl>()
        assertEquals(1, store.iterator().asSequence().count())
    }

    @Test
    fun nativeEventsAreSortedByDeadlineHoweverFarApart() {
        val early = EventInfo(ActionType.Tap, "early").apply { deadline = -1L }
        val late = EventInfo(ActionType.Tap, "late").apply { deadline = 1_700_000_000_000L }
        val sync = EventSynchronizer().apply { drainEnabled.set(true); nativeEvents.offer(late); nativeEvents.offer(early) }
        val events = ArrayList<Any>()
        sync.syncEvents(events)
        assertEquals(listOf<Any>(early, late), events)
    }
}
