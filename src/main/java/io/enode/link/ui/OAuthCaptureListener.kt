/*
 * Receives OAuth capture start, cancel and finish events; empty defaults let implementers override
 * only what they need.
 */
package io.enode.link.ui

import io.enode.link.model.OAuthCaptureConfig

internal interface OAuthCaptureListener {
    fun onOAuthCaptureStarted(config: OAuthCaptureConfig) {}

    fun onOAuthCaptureCancelled(error: OAuthWebViewClient.OAuthCaptureError) {}

    fun onOAuthCaptureFinished(returnUrl: String) {}
}
