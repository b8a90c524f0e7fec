/*
 * A WebViewClient for the external web view that shows each loading page's URL in the toolbar,
 * leaves blank pages and logs SSL errors. It changes the toolbar text view and the external web
 * view held by the shared KitContext. Subclasses can override logPrefix to tag their log lines.
 */
package io.enode.link.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

internal open class ExternalWebViewClient(protected val kitContext: KitContext): WebViewClient()  {

  open val logPrefix: String
    get() = LOG_PREFIX

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
    // A null URL clears the toolbar text.
    kitContext.toolbarTextView.text = url ?: ""

    // Don't stay on a blank page; return to the previous one.
    if (url != null && url.contains(BLANK_PAGE_URL)) {
      kitContext.externalWebView.goBack()
    }
  }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // A null error is ignored and nothing is logged.
        if (error == null) return

        // Turns the primary error code into a readable message; any unlisted code gets the generic
        // one.
        val errorMsg = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID - The certificate is not yet valid"

            SslError.SSL_EXPIRED -> "SSL_EXPIRED - The certificate has expired"

            SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH - Hostname mismatch"

            SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED - The certificate authority is not trusted"

            SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID - The date of the certificate is invalid"

            else -> "SSL_INVALID - A generic error occurred"
        }

        EnodeLog.e("$logPrefix SSL Error received: $errorMsg")
    }

  companion object {
    private const val LOG_PREFIX = "[ExternalWebViewClient]"
    /**
     * Matched with contains, so any URL that includes this text is treated as blank.
     */
    const val BLANK_PAGE_URL = "about:blank"
  }
}
