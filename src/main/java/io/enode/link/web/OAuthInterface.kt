/*
 * Exposes an oauth method to page JavaScript, forwarding its URLs to the scan callback.
 */
package io.enode.link.web

import android.webkit.JavascriptInterface
import io.enode.link.scanning.BluetoothScanCallback

class OAuthInterface(private val callback: BluetoothScanCallback) {
    @JavascriptInterface
    fun oauth(oauthUrl: String?, interceptUrl: String?, returnUrl: String?, customHeaders: String?) {
        // Any missing URL drops the call silently, while the headers may stay null.
        if (oauthUrl == null || interceptUrl == null || returnUrl == null) return

        callback.oauthCapture(oauthUrl, interceptUrl, returnUrl, customHeaders)
    }
}
