/*
 * Starts the activity under Robolectric with generated link tokens and checks how it loads the
 * link page, reacts to navigations, SSL errors, back and toolbar presses, and forwards broadcasts
 * to the page. Endings are checked through assertEnded: finishing, result code and the error code
 * extra. navigate, linkUrl and the host constants come from the test support object.
 */
package io.enode.link

import android.app.Activity
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.LinkKitTestSupport.LINK_HOST
import io.enode.link.LinkKitTestSupport.REDIRECT_URI
import io.enode.link.LinkKitTestSupport.awaitJs
import io.enode.link.LinkKitTestSupport.linkToken
import io.enode.link.LinkKitTestSupport.linkUrl
import io.enode.link.LinkKitTestSupport.navigate
import io.enode.link.LinkKitTestSupport.start
import io.enode.link.LinkKitTestSupport.webView
import io.enode.link.ui.BluetoothConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkKitTest {

    /**
     * Every ending asserts all three, and errorCode defaults to null, so a success that still
     * carries an error code fails too.
     */
    private fun assertEnded(activity: LinkKit, result: Int, errorCode: String? = null) {
        assertTrue(activity.isFinishing)
        assertEquals(result, shadowOf(activity).resultCode)
        assertEquals(errorCode, shadowOf(activity).resultIntent?.getStringExtra(LinkKit.INTENT_ERROR_CODE))
    }

    /**
     * The toolbar title shows the loaded link URL itself, and both JavaScript bridges are
     * registered on the web view.
     */
    @Test
    fun linkPageLoadsWithBothBridges() {
        val token = linkToken()
        val activity = start(token).get()
        val web = shadowOf(webView(activity))
        assertEquals(linkUrl(token), web.lastLoadedUrl)
        assertEquals(linkUrl(token), activity.findViewById<android.widget.TextView>(R.id.linkkitToolbarTitle).text.toString())
        assertNotNull(web.getJavascriptInterface("AndroidBluetooth"))
        assertNotNull(web.getJavascriptInterface("AndroidOAuth"))
        assertFalse(activity.isFinishing)
    }

    /**
     * For each page start and finish the activity first evaluates a check that
     * window.AndroidSDKInit is a function; answering true to that check leads to a second
     * evaluation carrying sdk_version. Both the link URL and another path on the link host are
     * tried.
     */
    @Test
    fun eachNewDocumentGetsTheServerSideInit() {
        val activity = start(linkToken()).get()
        val web = webView(activity)
        val client = shadowOf(web).webViewClient
        for (url in listOf(linkUrl(linkToken()), "https://$LINK_HOST/oauth/return")) {
            client.onPageStarted(web, url, null)
            client.onPageFinished(web, url)
            assertEquals("typeof window['AndroidSDKInit'] === 'function'", shadowOf(web).lastEvaluatedJavascript)
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("sdk_version"))
        }
    }

    /**
     * No token and an undecodable token both end the activity at once, cancelled, each with its
     * own code.
     */
    @Test
    fun missingOrMalformedTokenEndsWithItsCode() {
        assertEnded(start(null).get(), Activity.RESULT_CANCELED, "missingLinkToken")
        assertEnded(start("not a token").get(), Activity.RESULT_CANCELED, "malformedLinkToken")
    }

    /**
     * The redirect URI with a query still ends with OK and no error code.
     */
    @Test
    fun redirectUriEndsWithOk() {
        val activity = start(linkToken()).get()
        assertTrue(navigate(activity, "$REDIRECT_URI?code=1"))
        assertEnded(activity, Activity.RESULT_OK)
    }

    /**
     * The error and error_description query values are passed back, the description
     * percent-decoded, so Too%20late arrives as Too late.
     */
    @Test
    fun backendErrorEndsWithItsCode() {
        val activity = start(linkToken()).get()
        assertTrue(navigate(activity, "https://$LINK_HOST/fail?error=linkExpired&error_description=Too%20late"))
        assertEnded(activity, Activity.RESULT_CANCELED, "linkExpired")
        assertEquals("Too late", shadowOf(activity).resultIntent.getStringExtra(LinkKit.INTENT_ERROR_DESCRIPTION))
    }

    /**
     * Any SSL error ends the activity, here with a null handler and an untrusted certificate.
     */
    @Test
    fun sslErrorEndsWithSslErrorCode() {
        val activity = start(linkToken()).get()
        val cert = @Suppress("DEPRECATION") SslCertificate("a", "b", "c", "d")
        shadowOf(webView(activity)).webViewClient.onReceivedSslError(webView(activity), null, SslError(SslError.SSL_UNTRUSTED, cert, "https://$LINK_HOST"))
        assertEnded(activity, Activity.RESULT_CANCELED, "sslError")
    }

    /**
     * With two history entries, back calls goBack once and the activity stays; a fresh activity
     * with no pushed history ends cancelled by the user.
     */
    @Test
    fun backGoesBackInTheWebViewThenCancels() {
        val activity = start(linkToken()).get()
        webView(activity).loadUrl("https://$LINK_HOST/second")
        shadowOf(webView(activity)).pushEntryToHistory("https://$LINK_HOST/first")
        shadowOf(webView(activity)).pushEntryToHistory("https://$LINK_HOST/second")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)
        val other = start(linkToken()).get()
        @Suppress("DEPRECATION") other.onBackPressed()
        assertEnded(other, Activity.RESULT_CANCELED, "cancelledByUser")
    }

    @Test
    fun toolbarCancelEndsCancelledByUser() {
        val activity = start(linkToken()).get()
        val toolbar = activity.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.linkkitToolbar)
        // The navigation icon is found as the toolbar's first ImageButton child.
        val nav = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }
        nav.performClick()
        assertEnded(activity, Activity.RESULT_CANCELED, "cancelledByUser")
    }

    /**
     * tel and mailto URLs are handled and sent out as ACTION_VIEW intents with the unchanged URL
     * as data.
     */
    @Test
    fun telAndMailtoGoOutAsActionView() {
        val activity = start(linkToken()).get()
        for (url in listOf("tel:+4712345678", "mailto:help@vendor.example")) {
            assertTrue(navigate(activity, url))
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            assertEquals(url, sent.data.toString())
        }
    }

    /**
     * With the host override extra, a link-host URL is reloaded on the override host with path and
     * query kept, while a URL on any other host is not handled.
     */
    @Test
    fun hostOverrideLoadsLinkDomainUrlOnOverrideHost() {
        val activity = start(linkToken()) { putExtra(LinkKit.INTENT_URL_HOST_OVERRIDE, "localhost") }.get()
        assertTrue(navigate(activity, "https://$LINK_HOST/step?x=1"))
        assertEquals("https://localhost/step?x=1", shadowOf(webView(activity)).lastLoadedUrl)
        assertFalse(navigate(activity, "https://elsewhere.example/page"))
    }

    /**
     * A local broadcast with the changed action reaches the page on that action's channel as
     * escaped JSON holding address, service and characteristic UUIDs and hex, the same shape the
     * bridge produces from a device, but with no device involved.
     */
    @Test
    fun characteristicChangeBroadcastReachesThePage() {
        val activity = start(linkToken()).get()
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
                .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, "00:11:22:33:44:55")
                .putExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID, "0000180f-0000-1000-8000-00805f9b34fb")
                .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID, "00002a19-0000-1000-8000-00805f9b34fb")
                .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE, "0aff")
        )
        assertEquals(
            "AndroidCallbackHandler(\"${BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED}\",\"{\\\"address\\\":\\\"00:11:22:33:44:55\\\"," +
                "\\\"serviceUUID\\\":\\\"0000180f-0000-1000-8000-00805f9b34fb\\\",\\\"characteristicUUID\\\":\\\"00002a19-0000-1000-8000-00805f9b34fb\\\",\\\"hex\\\":\\\"0aff\\\"}\");",
            awaitJs(activity, BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
        )
    }
}
