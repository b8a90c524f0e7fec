/*
 * Sends each message to both Android logcat, under the LinkKit tag, and Sentry.
 */
package io.enode.link.util

import android.util.Log
import io.sentry.Sentry

class SentryLog {
    companion object {
        fun i(message: String) {
            Log.i("LinkKit", message)
            Sentry.captureMessage(message)
        }

        fun e(message: String, throwable: Throwable? = null) {
            Log.e("LinkKit", message, throwable)
            Sentry.captureMessage(message)
            // A passed throwable also goes to Sentry as its own exception event.
            throwable?.let {
                Sentry.captureException(it)
            }
        }
    }
}
