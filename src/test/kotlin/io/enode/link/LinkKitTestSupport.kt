package io.enode.link

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.ble.BluetoothService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Base64

/** Builds LinkTokens and starts LinkKit the way a host app does. */
object LinkKitTestSupport {

    const val LINK_HOST = "link.kit.vendor.example"
    const val REDIRECT_URI = "https://host.example/linked"

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    fun linkToken(apiBaseUrl: String = "https://localhost:1", linkState: String = b64("""{"session":"s1"}""")): String {
        val session = b64("""{"linkState":"$linkState","apiBaseUrl":"$apiBaseUrl"}""")
        return b64("""{"linkUrl":"https://$LINK_HOST/$session","redirectUri":"$REDIRECT_URI"}""")
    }

    fun linkUrl(token: String): String =
        Regex("\"linkUrl\":\"([^\"]+)\"").find(String(Base64.getDecoder().decode(token)))!!.groupValues[1]

    /** Starts LinkKit with the intent a host app sends; the system binds BluetoothService to it. */
    fun start(token: String?, extras: Intent.() -> Unit = {}): ActivityController<LinkKit> {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), service.onBind(null)
        )
        val intent = Intent(app, LinkKit::class.java).apply {
            if (token != null) putExtra(LinkKit.INTENT_LINK_TOKEN, token)
            extras()
        }
        told.clear()
        return Robolectric.buildActivity(LinkKit::class.java, intent).create().also { web = webView(it.get()) }
            .start().postCreate(null).resume().visible().also { idle() }
    }

    fun webView(activity: LinkKit): WebView = activity.findViewById(R.id.linkkitWebView)

    /** Everything the page was told through AndroidCallbackHandler since the start. */
    val told = mutableListOf<String>()

    /** The web view of the LinkKit started last. */
    private var web: WebView? = null

    /** Runs the main looper task by task, noting each script that the web view evaluates. */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            web?.let { shadowOf(it).lastEvaluatedJavascript }?.let { if (told.lastOrNull() !== it) told.add(it) }
        } while (!looper.isIdle && looper.runOneTask().let { true })
    }

    /** Waits, running the main looper, until the condition holds (background threads answer). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Waits until the page is told something on this channel, and returns what. */
    fun awaitJs(activity: LinkKit, channel: String): String {
        waitUntil("an answer on $channel; last: ${told.lastOrNull()}") {
            told.any { it.contains("(\"$channel\"") }
        }
        return told.last { it.contains("(\"$channel\"") }
    }

    /** Calls a registered JavaScript bridge method as the page does. */
    fun callBridge(activity: LinkKit, bridge: String, method: String, vararg args: String?) {
        val target = shadowOf(webView(activity)).getJavascriptInterface(bridge)
        target.javaClass.methods.first { it.name == method && it.parameterCount == args.size }.invoke(target, *args)
    }

    fun navigate(activity: LinkKit, url: String, webView: WebView = webView(activity)): Boolean =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))

    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
