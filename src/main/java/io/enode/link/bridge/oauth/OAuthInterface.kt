/*
 * Takes an OAuth request from page JavaScript, checks that the three required URLs are present and
 * decodes the optional header settings. It then passes them as one capture config to the web view
 * client shared through the kit context. The caller gets nothing back, and a missing URL is only
 * logged.
 */
package io.enode.link.bridge.oauth

import android.webkit.JavascriptInterface
import io.enode.link.bridge.oauth.model.OAuthInterceptConfig
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import kotlinx.serialization.json.Json

/**
 * This class acts as the interface between the JavaScript SDK and the Native SDK to perform the OAuth capture.
 */
internal class OAuthInterface(
    private val kitContext: KitContext
) {

    /**
     * Page scripts can call this through the annotation, and each argument can arrive as null.
     */
    @JavascriptInterface
    fun oauth(
        authorizeUrl: String?,
        interceptUrl: String?,
        returnUrl: String?,
        customHeaders: String?
    ) {
        // Checks run in the order authorize, intercept, return, so only the first missing URL is
        // logged before returning.
        if (authorizeUrl == null) {
            EnodeLog.e("$LOG_PREFIX Attempted to call oauth() without authorize url")
            return
        } else if (interceptUrl == null) {
            EnodeLog.e("$LOG_PREFIX Attempted to call oauth() without intercept url")
            return
        } else if (returnUrl == null) {
            EnodeLog.e("$LOG_PREFIX Attempted to call oauth() without return url")
            return
        }

        // A null value is decoded as an empty JSON object, and malformed JSON throws out of this
        // method.
        val parsedHeaders = Json.decodeFromString<OAuthInterceptConfig>(customHeaders ?: "{}")
        EnodeLog.i("$LOG_PREFIX Attempting to navigate to external url '$authorizeUrl'")
        kitContext.oauthWebViewClient.configureOAuthCapture(
            config = OAuthCaptureConfig(
                interceptUrl = interceptUrl,
                returnUrl = returnUrl,
                interceptConfig = parsedHeaders
            ),
            authorizeUrl
        )
    }

    companion object {

        private const val LOG_PREFIX = "[OAuthInterface] "

    }

}
