/*
 * Drives the Link WebView: it sets the view up, filters its navigation and sends promise results
 * back into page JavaScript. initWebView must run first; it stores the error callback, registers
 * with OAuthWebViewClient, enables JavaScript, adds the Bluetooth and OAuth interfaces and loads
 * the URL. When a polyfill is configured, it is injected at page start; otherwise the page's own
 * AndroidSDKInit is called at page finish, and the same choice selects the JS handler that resolve
 * and reject call. Navigation is checked for tel/mailto links, backend error parameters, the
 * finish redirect and host rewrites, and failures go to the one stored error callback.
 */
package io.enode.link.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.oauth.OAuthInterface
import io.enode.link.model.ErrorCodes
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

internal class LinkKitWebViewClient(private val kitContext: KitContext) : WebViewClient(),
    OAuthCaptureListener {
    /**
     * Lazy, so the main-thread Handler is created only when resolve or reject first posts.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    // Variables used for success page monitoring
    private var linkFinishedRedirectUrl: String? = null
    /**
     * Matched as a URL prefix in shouldOverrideUrlLoading, not by equality.
     */
    private var onLinkFinishedCallback: (() -> Unit)? = null
    // Variables used for polyfills
    private var isServerSidePolyfillInitialized = false
    /**
     * Never set to false here, so injection in onPageStarted is gated only by polyfill being
     * non-null.
     */
    private var isPolyfillInjectionAllowed = true
    /**
     * Non-null means the script is injected and SDKCallbackHandler is the reply target; null means
     * the page-provided AndroidSDKInit path and AndroidCallbackHandler are used.
     */
    private var polyfill: String? = null
    // Variables used for OAuth polyfills
    private var isLoadingOAuthReturnUrl = false

    // Miscellaneous variables
    private var onErrorCallback: ((errorCode: String, description: String) -> Unit)? = null


    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(urlToLoad: String, onError: (errorCode: String, description: String) -> Unit) {
        // Stored before any page loads so that backend and SSL errors from the first navigation
        // can already reach the caller.
        onErrorCallback = onError

        // Add this class as an OAuthCaptureListener
        OAuthWebViewClient.addListener(this)

        kitContext.linkKitWebView.run {
            // Set the WebViewClient to the current one (this)
            webViewClient = kitContext.linkKitWebViewClient

            // Enable the necessary settings for Link
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            // Add necessary interfaces
            addJavascriptInterface(BluetoothInterface(kitContext), "AndroidBluetooth")
            // The names given here are the global objects the page's JavaScript uses to reach
            // these interfaces.
            addJavascriptInterface(OAuthInterface(kitContext), "AndroidOAuth")

            // Add WebChromeClient for progress bar to show again if hidden and OAuth WebView
            // if necessary
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Show the screen's root layout if it is hidden
                    if (kitContext.rootLayout.visibility != View.VISIBLE && newProgress >= 25) {
                        kitContext.rootLayout.visibility = View.VISIBLE
                    }

                    // Hide the OAuth WebView if we are on the return url and it is
                    // displayed
                    if (isLoadingOAuthReturnUrl && newProgress >= 50) {
                        kitContext.setExternalWebViewEnabled(false)
                        isLoadingOAuthReturnUrl = false
                    }

                }
            }

            loadUrl(urlToLoad)
        }
    }

    /**
     * Both values are replaced on each call; only the latest redirect prefix and callback are
     * used.
     */
    fun configureLinkRedirectUri(uri: String, linkFinishedCallback: () -> Unit) {
        linkFinishedRedirectUrl = uri
        onLinkFinishedCallback = linkFinishedCallback
        EnodeLog.i(message = "$LOG_PREFIX Link UI redirect uri has been configured: $uri")
    }

    fun configurePolyfill(polyfill: String?) {
        this.polyfill = polyfill
    }

    fun reject(returnChannel: String, exception: Exception) {
        EnodeLog.e(message = "$LOG_PREFIX Rejecting promise on $returnChannel with exception", exception)
        // A null message stays null, and the string template below then emits the text null inside
        // quotes.
        val sanitizedMessage = exception.message?.let { escapeForJsString(it) }
        // WebView calls must run on the main thread, so posting through the main-looper handler
        // lets this be called from any thread.
        handler.post {
            kitContext.linkKitWebView.evaluateJavascript(
                "${getCallbackFuncName()}(" +
                        "\"$returnChannel\", " +
                        "null, " +
                        "\"${sanitizedMessage}\"" +
                        ");", null
            )
        }
    }

    fun resolve(returnChannel: String, response: String) {
        EnodeLog.i(message = "$LOG_PREFIX Resolving promise on $returnChannel with response '${response}'")
        // For example, returnChannel abc and response {"a":1} become
        // AndroidCallbackHandler("abc","{\"a\":1}"); when no polyfill is set.
        val sanitizedResponse = escapeForJsString(response)
        handler.post {
            kitContext.linkKitWebView.evaluateJavascript(
                "${getCallbackFuncName()}(\"$returnChannel\",\"$sanitizedResponse\");",
                null
            )
        }
    }

    // Private functions
    // Escapes text for a double-quoted JavaScript string literal
    private fun escapeForJsString(text: String): String =
        text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")

    private fun getCallbackFuncName(): String =
        if (polyfill == null) "AndroidCallbackHandler" else "SDKCallbackHandler"

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        EnodeLog.i(message = "$LOG_PREFIX onPageStarted() -- URL: '$url'")
        // A new document needs the server-side polyfill initialized again
        isServerSidePolyfillInitialized = false

        // Always true as written, so this early return is never taken.
        if (!isPolyfillInjectionAllowed) return

        // The lock covers only reading polyfill; the evaluateJavascript callback runs later,
        // outside it.
        synchronized(this@LinkKitWebViewClient) {
            polyfill?.let { polyfill ->
                view?.evaluateJavascript("typeof window['SDKCallbackHandler'] === 'function'") { result ->
                    if (result == "true") return@evaluateJavascript
                    view.evaluateJavascript(polyfill, null)
                    view.evaluateJavascript(buildSDKVersionInfo(), null)
                    EnodeLog.i(message = "$LOG_PREFIX Injected built-in polyfill")
                }
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        EnodeLog.i(message = "$LOG_PREFIX onPageFinished() -- URL: '$url'")

        // Show the WebView's root layout if it's hidden
        if (kitContext.rootLayout.visibility != View.VISIBLE) {
            kitContext.rootLayout.visibility = View.VISIBLE
        }

        // If the server-side polyfill was already initialized or if the polyfill was configured,
        // exit
        if (isServerSidePolyfillInitialized) return

        synchronized(this@LinkKitWebViewClient) {
            // Runs only when no polyfill is configured, so the two setup paths never both apply to
            // one page.
            polyfill ?: run {
                view?.evaluateJavascript("typeof window['AndroidSDKInit'] === 'function'") { result ->
                    if (result != "true") {
                        EnodeLog.i(message = "$LOG_PREFIX Server-Side Android SDK polyfill was not present, not initializing. Check result $result")
                        return@evaluateJavascript
                    } else {
                        view.evaluateJavascript("AndroidSDKInit();", null)
                        view.evaluateJavascript(buildSDKVersionInfo(), null)
                        EnodeLog.i(message = "$LOG_PREFIX Initialized server-side polyfill")
                        // Set inside the asynchronous callback, and only if AndroidSDKInit exists,
                        // so pages without it are checked again on every onPageFinished.
                        isServerSidePolyfillInitialized = true
                    }
                }
            }
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        EnodeLog.i(message = "$LOG_PREFIX shouldOverrideUrlLoading() -- URL: '${request?.url}'")

        // Returning false lets the WebView load the request itself.
        if (request == null || request.url == null) return false

        // Handle tel: and mailto: links
        when (request.url.scheme) {
            "tel", "mailto" -> {
                try {
                    kitContext.activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    EnodeLog.e(message = "$LOG_PREFIX User attempted to open mailto/tel link, but no app was available to handle it")
                }
                // Consumed even when no app can open it, so the WebView never tries to load the
                // link.
                return true
            }
        }

        // Return true if the backend reports an error in the redirect URL so that the URL is not
        // loaded
        if (handleBackendError(request.url)) return true

        val urlString = request.url.toString()
        linkFinishedRedirectUrl?.let {
            // Break out of Android SDK flow if backend tells us Link has finished successfully
            if (urlString.startsWith(it)) {
                onLinkFinishedCallback?.invoke()
                return true
            }
        }

        if (kitContext.shouldOverrideUrlHost(urlString)) {
            // The rewritten URL is loaded in the same WebView and the original request is
            // cancelled.
            view?.loadUrl(kitContext.getSanitizedUrl(urlString))
            return true
        }

        return false
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // A null error returns without logging or calling the error callback.
        if (error == null) return

        val errorMsg = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID - The certificate is not yet valid"
            SslError.SSL_EXPIRED -> "SSL_EXPIRED - The certificate has expired"
            SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH - Hostname mismatch"
            SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED - The certificate authority is not trusted"
            SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID - The date of the certificate is invalid"
            else -> "SSL_INVALID - A generic error occurred"
        }

        // Log the error
        EnodeLog.e(message = "$LOG_PREFIX SSL Error received: $errorMsg")

        // Invoke the error callback with "sslError" as the code
        onErrorCallback?.invoke(ErrorCodes.sslError, errorMsg)
    }

    /**
     * Object.assign throws if window._LINK_UI_SDK is undefined; both callers run this right after
     * the polyfill or AndroidSDKInit(). os_version is the numeric API level as a string.
     */
    private fun buildSDKVersionInfo() = ("Object.assign(window._LINK_UI_SDK, {" +
            "  os: \"android\",  sdk_version: \"1.0.7\",  os_version: \"${Build.VERSION.SDK_INT}\"" +
            "});")

    private fun handleBackendError(uri: Uri): Boolean {
        // Opaque URIs are blocked outright without invoking the error callback.
        if (!uri.isHierarchical) return true

        // For ...?error=abc&error_description=Bad the callback gets ("abc", "Bad"); with no error
        // parameter the URL passes through.
        val receivedError =
            uri.getQueryParameter(PARAM_ERROR) ?: return false
        val description =
            uri.getQueryParameter(PARAM_ERROR_MESSAGE) ?: "Unknown"

        EnodeLog.e(
            message = "$LOG_PREFIX Received error from backend. Code: '$receivedError' - Description: $description"
        )

        onErrorCallback?.invoke(receivedError, description)
        return true
    }

    // Implementation of OAuthCaptureListener functions

    override fun onOAuthCaptureFinished(returnUrl: String) {
        // Load and flag variable so that the OAuth WebView is hidden once the progress bar
        // reaches a certain percentage
        kitContext.linkKitWebView.loadUrl(returnUrl)
        isLoadingOAuthReturnUrl = true
    }

    companion object {
        private const val LOG_PREFIX = "[LinkKitWebViewClient]"

        /**
         * Query parameter names read by handleBackendError.
         */
        private const val PARAM_ERROR = "error"
        private const val PARAM_ERROR_MESSAGE = "error_description"
    }
}
