/*
 * Checks LinkKit's log shipping end to end against a local HTTPS MockWebServer, whose URL and a
 * known linkState go into the LinkToken. The single test runs in a fixed order: each shipment gets
 * the next queued response, so later steps depend on what earlier ones left behind. Robolectric's
 * clock is advanced past the 5 s quiet period, so shipping starts without real waiting.
 */
package io.enode.link

import android.content.Context
import io.enode.link.LinkKitTestSupport.linkToken
import io.enode.link.LinkKitTestSupport.navigate
import io.enode.link.LinkKitTestSupport.start
import io.enode.link.util.EnodeLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class LogShippingTest {

    private val server = MockWebServer()

    @After
    fun stop() = server.close()

    /**
     * Fails the test if the request has no body or no "messages" array, and returns each entry as
     * an object.
     */
    private fun messages(request: RecordedRequest): List<JsonObject> =
        Json.parseToJsonElement(request.body!!.utf8()).jsonObject["messages"]!!.jsonArray.map { it.jsonObject }

    /**
     * Waits up to 10 s for the next request; if none comes, the !! fails the test.
     */
    private fun shipment(): List<JsonObject> = messages(server.takeRequest(10, TimeUnit.SECONDS)!!)

    @Test
    fun logsShipToTheTokensApiAndDeviceInfoUntilTheServerTakesIt() {
        // A local HTTPS server on this machine, trusted by the process as the real API would be
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        // Sets the process-wide default factory, so every HttpsURLConnection in this JVM accepts
        // the server's self-made localhost certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // Answers are used in order: the first shipment fails with 500, the next two succeed, and
        // the fourth holds its headers for 5 s.
        server.enqueue(MockResponse(code = 500))
        server.enqueue(MockResponse(code = 204))
        server.enqueue(MockResponse(code = 204))
        server.enqueue(MockResponse.Builder().code(204).headersDelay(5, TimeUnit.SECONDS).build())
        server.start()
        val linkState = "c3RhdGUtMQ=="
        // The trailing slash is dropped so that "/link/logs" joins the base URL without a double
        // slash.
        val controller = start(linkToken(apiBaseUrl = server.url("/").toString().removeSuffix("/"), linkState = linkState))

        // 5 s after the last message, one POST to {apiBaseUrl}/link/logs
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/link/logs", request.target)
        // The linkState from the token is sent unchanged as the Basic credential.
        assertEquals("Basic $linkState", request.headers["Authorization"])
        val first = messages(request)
        // The first entry carries the device info and an empty msg; no later entry carries device
        // info.
        assertEquals("", first[0]["msg"]!!.jsonPrimitive.content)
        val deviceInfo = first[0]["device_info"]!!.jsonObject
        assertEquals("io.enode.link", deviceInfo["app_info"]!!.jsonObject["package_name"]!!.jsonPrimitive.content)
        assertTrue(first.drop(1).isNotEmpty() && first.drop(1).all { it["device_info"] == null })

        // The 500 kept everything: the next shipment carries the device info and those messages again
        navigate(controller.get(), "https://elsewhere.example/")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        val second = shipment()
        assertEquals(deviceInfo, second[0]["device_info"])
        // The failed batch comes back first, in the same order, ahead of the new messages.
        assertEquals(first.drop(1), second.drop(1).take(first.size - 1))
        assertTrue(second.none { it["msg"]!!.jsonPrimitive.content.startsWith("[EnodeLog]") })

        // The 204 took them: flushImmediate (on destroy) sends only what came since, without device info
        navigate(controller.get(), "https://elsewhere.example/third")
        controller.pause().stop().destroy()
        val third = shipment()
        assertTrue(third.any { it["msg"]!!.jsonPrimitive.content.contains("elsewhere.example/third") })
        // After the 204, nothing already sent is repeated, and the device info is not sent again.
        assertTrue(third.none { it["device_info"] != null || it in second })
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("enode_log_prefs", Context.MODE_PRIVATE)
            .getString("last_sent_device_info", null)
        assertEquals(deviceInfo, Json.parseToJsonElement(saved!!))
        // Destroying sends exactly one request.
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS))

        // While a shipment waits for a slow answer, logging goes on without waiting for it
        EnodeLog.i("before a slow shipment")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        server.takeRequest(10, TimeUnit.SECONDS)!!
        // takeRequest returns as soon as the request arrives, while the answer is still 5 s away,
        // so this logging happens during the pending shipment.
        val started = System.nanoTime()
        EnodeLog.i("during a slow shipment")
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2))
    }
}
