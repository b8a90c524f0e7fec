/*
 * Parses a JSON list of regex-keyed header rules at construction, then returns the headers of the
 * first rule whose pattern matches a whole URL.
 */
package io.enode.link.model

import io.enode.link.util.SentryLog
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class OAuthHeaders(customHeaders: String?) {
    private var headersList: HeadersList? = null

    init {
        try { headersList = Json.decodeFromString<HeadersList>(customHeaders ?: "") }
        catch (e: Exception) {
            SentryLog.e("Failed to deserialize HeadersList")
            // Any parse failure is logged and rethrown, so construction never completes without
            // parsed rules.
            throw IllegalArgumentException()
        }
    }

    fun getCustomHeadersForUrl(url: String): CustomHeaders {
        // Rules are tried in list order and the first full match returns, so earlier rules win.
        headersList?.headers?.forEach { item ->
            val pattern = item.regex
            if (pattern != null && Regex(pattern).matches(url)) {
                // User-Agent is returned separately from the remaining headers
                val userAgent = item.set?.get("User-Agent")
                val headers = item.set?.filterNot { (key, _) -> key == "User-Agent" }
                return CustomHeaders(userAgent, headers)
            }
        }
        // With no match, both fields are null.
        return CustomHeaders(null, null)
    }
}
