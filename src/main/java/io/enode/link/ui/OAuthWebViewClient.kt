/*
 * Runs an OAuth sign-in inside the kit's external web view and hands the final return URL to
 * registered listeners. configureOAuthCapture stores the config, then on the UI thread loads the
 * authorize URL with config-supplied headers and user agent, marks capture in progress and
 * notifies listeners that it started. shouldOverrideUrlLoading watches navigations: a URL starting
 * with the config's interceptUrl has its query parameters merged into the config's returnUrl,
 * which finishes the capture. Other main-frame navigations are reloaded with the custom headers.
 * Cancellation, by the user or by a failed merge, notifies listeners and disables the web view.
 */
package io.enode.link.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

internal class OAuthWebViewClient(kitContext: KitContext) : ExternalWebViewClient(kitContext) {

    // Listeners

    companion object {
        private const val LOG_PREFIX = "[OAuthWebViewClient]"

        /**
         * Held in the companion, so every instance notifies the same set; adding one listener
         * twice still registers it once.
         */
        private var oauthCaptureListeners = hashSetOf<OAuthCaptureListener>()
        fun addListener(listener: OAuthCaptureListener) { oauthCaptureListeners.add(listener) }
        fun removeListener(listener: OAuthCaptureListener) { oauthCaptureListeners.remove(listener) }
        fun removeAllListeners() { oauthCaptureListeners.clear() }
    }

    // Start/Finish/Cancel

    private var oAuthCaptureConfig: OAuthCaptureConfig? = null
    /**
     * Set only by startOAuthCapture and cleared by finish or cancel, so outside code can read it
     * but not change it.
     */
    var isOAuthCaptureInProgress = false
        private set

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        kitContext.externalWebView.apply {
            webViewClient = this@OAuthWebViewClient
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
    }

    fun configureOAuthCapture(config: OAuthCaptureConfig, authorizeUrl: String) {
        // Stored before the UI-thread block is posted, so interception is armed before the first
        // page starts loading.
        oAuthCaptureConfig = config
        val webView = kitContext.externalWebView
        // WebView settings and loads must run on the UI thread; startOAuthCapture follows the load
        // inside the same block, so listeners hear of the start only after the load was requested.
        kitContext.activity.runOnUiThread {
            try {
                initWebView()
                val reqConfig = config.interceptConfig.getCustomHeaders(authorizeUrl)
                webView.settings.userAgentString = reqConfig.userAgent
                val headers = reqConfig.headers ?: emptyMap()
                webView.loadUrl(authorizeUrl, headers)
            } catch (ex: Exception) {
                EnodeLog.e("$LOG_PREFIX Failed to set custom headers, falling back", ex)
                // The retry sends no custom headers, but a user agent set before the failure stays
                // in place.
                webView.loadUrl(authorizeUrl)
            }
            startOAuthCapture(config)
        }
    }

    private fun startOAuthCapture(config: OAuthCaptureConfig) {
        EnodeLog.i("$LOG_PREFIX OAuth Capture has been configured: ${config.interceptUrl} -> ${config.returnUrl}")
        isOAuthCaptureInProgress = true

        oauthCaptureListeners.forEach { it.onOAuthCaptureStarted(config) }

        // The lambda passed here cancels the capture with CancelledByUser.
        kitContext.setExternalWebViewEnabled(true) {
            cancelOAuthCapture(OAuthCaptureError.CancelledByUser)
        }
    }

    private fun finishOAuthCapture(webView: WebView?, returnUrl: String) {
        // Listeners get this sanitized form, not the raw return URL.
        val returnUrlSanitized = kitContext.getSanitizedUrl(returnUrl)
        EnodeLog.i("$LOG_PREFIX OAuth Capture finished: $returnUrlSanitized")

        isOAuthCaptureInProgress = false

        oauthCaptureListeners.forEach { it.onOAuthCaptureFinished(returnUrlSanitized) }

        webView?.settings?.userAgentString = null
        // Clearing the config stops later navigations from being intercepted or given custom
        // headers.
        oAuthCaptureConfig = null
    }

    private fun cancelOAuthCapture(error: OAuthCaptureError) {
        error.log()
        isOAuthCaptureInProgress = false

        oauthCaptureListeners.forEach { it.onOAuthCaptureCancelled(error) }

        kitContext.setExternalWebViewEnabled(false)
    }

    sealed class OAuthCaptureError(
        val message: String,
        val exception: Exception? = null,
    ) {

        object CancelledByUser : OAuthCaptureError("OAuthCapture was cancelled by the user")

        data class ReturnUrlGenerateFailure(
            val config: OAuthCaptureConfig?,
            val e: Exception? = null,
        ) : OAuthCaptureError("Failed to generate valid 'returnUrl'. Config: $config", e)

        /**
         * The error level is used only when an exception is attached; CancelledByUser has none and
         * is logged as info.
         */
        fun log() {
            val e = exception
            if (e != null) EnodeLog.e("$LOG_PREFIX OAuth Capture was cancelled: $message", e)
            else EnodeLog.i("$LOG_PREFIX OAuth Capture was cancelled: $message")
        }
    }

    // WebViewClient

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        kitContext.toolbarTextView.text = url ?: ""

        // This is a substring check, so any URL that contains the blank-page URL sends the web
        // view back a page.
        if (url?.contains(BLANK_PAGE_URL) == true) {
            kitContext.externalWebView.goBack()
            return
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        val config = oAuthCaptureConfig
        val intercepted = config != null && url.startsWith(config.interceptUrl)
        if (intercepted) {
            EnodeLog.i("$LOG_PREFIX Intercepting $url")

            // Returning false lets the WebView load the intercepted URL itself; if building failed
            // with an exception, the capture has already been cancelled by then.
            val returnUrl = generateOAuthReturnUrl(url) ?: return false
            finishOAuthCapture(view, returnUrl)
            return true
        } else if (request?.isForMainFrame != false) {
            // If no record of an interceptUrl, we still need to apply our custom
            // interceptor config (header/etc overrides) for any main-page, except
            // if it is from a subframe.
            config?.let {
                // A null request counts as main frame here; returning true after loadUrl replaces
                // the original navigation with the header-carrying one.
                try {
                    val reqConfig = it.interceptConfig.getCustomHeaders(url)
                    view?.settings?.userAgentString = reqConfig.userAgent
                    view?.loadUrl(url, reqConfig.headers ?: emptyMap())
                    return true
                } catch (ex: Exception) {
                    EnodeLog.e("$LOG_PREFIX Failed to set custom headers, falling back", ex)
                    return false
                }
            }
        }
        return false
    }

    override val logPrefix: String = LOG_PREFIX

    private fun generateOAuthReturnUrl(interceptedUrl: String): String? {
        return try {
            // With no config this returns null without cancelling.
            val returnUrl = oAuthCaptureConfig?.returnUrl ?: return null

            val interceptedParams = getUrlParams(interceptedUrl)
            val returnParams = getUrlParams(returnUrl)

            val modifiedParams = mutableMapOf<String, String>().apply {
                interceptedParams.forEach { (key, value) ->
                    if (returnParams.containsKey(key)) put("${key}_vendor", value)
                    else put(key, value)
                }
            }

            appendParamsToReturnUrl(returnUrl, modifiedParams)
        } catch (e: Exception) {
            cancelOAuthCapture(OAuthCaptureError.ReturnUrlGenerateFailure(oAuthCaptureConfig, e))
            null
        }
    }

    private fun appendParamsToReturnUrl(returnUrl: String, params: Map<String, String>): String {
        val uriBuilder = Uri.parse(returnUrl).buildUpon().apply {
            params.forEach { (key, value) -> appendQueryParameter(key, value) }
        }

        return uriBuilder.build().toString()
    }

    private fun getUrlParams(url: String): Map<String, String> {
        val params = mutableMapOf<String, String>()
        val uri = Uri.parse(url)
        // getQueryParameter returns only the first, decoded value of a repeated key;
        // appendQueryParameter encodes the values again.
        val queryParams = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }
        queryParams.forEach { if (it.value != null) params[it.key] = it.value!! }
        return params
    }
}
