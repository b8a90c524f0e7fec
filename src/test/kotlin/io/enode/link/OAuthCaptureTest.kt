/*
 * Drives the OAuth capture overlay through the AndroidOAuth bridge, which the page calls with an
 * authorize URL, an intercept URL, a return URL and header rules. Navigation is simulated through
 * the web views' clients. The tests check which headers and user agent each load uses, how the
 * intercepted callback is turned into a load of the link page, and that close and back both cancel
 * the overlay.
 */
package io.enode.link

import android.view.View
import android.webkit.WebView
import io.enode.link.LinkKitTestSupport.LINK_HOST
import io.enode.link.LinkKitTestSupport.callBridge
import io.enode.link.LinkKitTestSupport.idle
import io.enode.link.LinkKitTestSupport.linkToken
import io.enode.link.LinkKitTestSupport.navigate
import io.enode.link.LinkKitTestSupport.start
import io.enode.link.LinkKitTestSupport.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthCaptureTest {

    private val authorizeUrl = "https://auth.vendor.example/authorize?client=1"
    private val interceptUrl = "https://callback.vendor.example/cb"
    private val returnUrl = "https://$LINK_HOST/oauth/return?state=link"
    /**
     * Each rule pairs a URL regex with headers to set; the loads below show User-Agent going to
     * the web view settings and the other headers sent with lowercase names.
     */
    private val headers = """{"headers":[""" +
        """{"regex":"https://auth\\.vendor\\.example/.*","set":{"User-Agent":"Phone UA","X-A":"1"}},""" +
        """{"regex":"https://login\\.vendor\\.example/.*","set":{"User-Agent":"Login UA","X-B":"2"}}]}"""

    private fun external(activity: LinkKit) = activity.findViewById<View>(R.id.externalContentLayout)
    private fun externalWeb(activity: LinkKit) = activity.findViewById<WebView>(R.id.externalWebView)

    /**
     * idle runs the main-looper work the bridge call posted, so the overlay state can be checked
     * straight after.
     */
    private fun capture(activity: LinkKit, authorize: String? = authorizeUrl) {
        callBridge(activity, "AndroidOAuth", "oauth", authorize, interceptUrl, returnUrl, headers)
        idle()
    }

    @Test
    fun captureLoadsWithRuleHeadersAndReturnsToTheLinkPage() {
        val activity = start(linkToken()).get()
        capture(activity)
        val web = externalWeb(activity)
        assertEquals(View.VISIBLE, external(activity).visibility)
        assertEquals(authorizeUrl, shadowOf(web).lastLoadedUrl)
        // Only the first rule matches the authorize URL, so only its header is sent.
        assertEquals(mapOf("x-a" to "1"), shadowOf(web).lastAdditionalHttpHeaders)
        assertEquals("Phone UA", web.settings.userAgentString)

        // True means the client took over this load and reloaded it with the rule matching the new
        // URL.
        assertTrue(navigate(activity, "https://login.vendor.example/step", web))
        assertEquals("https://login.vendor.example/step", shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("x-b" to "2"), shadowOf(web).lastAdditionalHttpHeaders)
        assertEquals("Login UA", web.settings.userAgentString)

        assertTrue(navigate(activity, "$interceptUrl?code=abc&state=vendor", web))
        // The callback's query is appended to the return URL, and the vendor's state is renamed
        // state_vendor so it does not clash with state=link.
        val expected = "$returnUrl&code=abc&state_vendor=vendor"
        assertEquals(expected, shadowOf(webView(activity)).lastLoadedUrl)
        val chrome = shadowOf(webView(activity)).webChromeClient
        // At 30 % progress the overlay stays up; by 60 % the link page has replaced it.
        chrome.onProgressChanged(webView(activity), 30)
        assertEquals(View.VISIBLE, external(activity).visibility)
        chrome.onProgressChanged(webView(activity), 60)
        assertEquals(View.GONE, external(activity).visibility)
    }

    @Test
    fun closeButtonOrBackCancelsAndMissingUrlOnlyLogs() {
        val activity = start(linkToken()).get()
        // A null authorize URL never opens the overlay.
        capture(activity, authorize = null)
        assertEquals(View.GONE, external(activity).visibility)
        capture(activity)
        activity.findViewById<View>(R.id.linkkitClose).performClick()
        assertEquals(View.GONE, external(activity).visibility)
        capture(activity)
        // Back cancels the capture rather than leaving LinkKit.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(View.GONE, external(activity).visibility)
        assertFalse(activity.isFinishing)
    }
}
