/*
 * Defines fixed string error identifiers as compile-time constants in a kept companion, so callers
 * compare or report errors by these exact values.
 */
package io.enode.link.model

import androidx.annotation.Keep

internal class ErrorCodes {
    @Keep
    companion object {
        const val missingLinkToken = "missingLinkToken"
        const val malformedLinkToken = "malformedLinkToken"
        const val cancelledByUser = "cancelledByUser"

        const val webViewNotInstalled = "webViewNotInstalled"
        const val sslError = "sslError"
    }
}
