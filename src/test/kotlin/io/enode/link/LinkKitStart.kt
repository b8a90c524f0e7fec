package io.enode.link

import io.enode.link.LinkKitTestSupport.start
import io.enode.link.LinkKitTestSupport.webView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts LinkKit under Robolectric as a host app would and prints what the screen loaded:
 * mvn -B -q test -Dtest=LinkKitStart -DlinkToken=<token>  (README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class LinkKitStart {

    @Test
    fun start() {
        val activity = start(System.getProperty("linkToken")?.takeIf { it.isNotBlank() }).get()
        val web = shadowOf(webView(activity))
        if (activity.isFinishing) {
            println("LinkKit ended: result ${shadowOf(activity).resultCode}, " +
                "${shadowOf(activity).resultIntent?.getStringExtra(LinkKit.INTENT_ERROR_CODE)}")
            return
        }
        println("Web view URL:  ${web.lastLoadedUrl}")
        println("Toolbar title: ${activity.findViewById<android.widget.TextView>(R.id.linkkitToolbarTitle).text}")
        println("JS bridges:    " + listOf("AndroidBluetooth", "AndroidOAuth")
            .filter { web.getJavascriptInterface(it) != null }.joinToString { "window.$it" })
    }
}
