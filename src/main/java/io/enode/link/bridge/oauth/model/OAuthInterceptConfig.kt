/*
 * Picks extra request headers for a URL from a serializable list of rules. Rules are tried in list
 * order, and the first whose regex matches supplies its header map, with keys lowercased and the
 * user agent split out.
 */
package io.enode.link.bridge.oauth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class OAuthInterceptConfig(
    val headers: List<Header>? = null
) {
    /**
     * Returns both fields null when headers is null or no rule matches. A malformed regex string
     * throws from toRegex.
     */
    fun getCustomHeaders(url: String): CustomHeaders {
        headers?.forEach {
            it.regex?.toRegex()?.let { regex ->
                val headers = it.set?.mapKeys { entry ->
                    entry.key.lowercase()
                }
                // matches needs the whole URL to fit the pattern; a substring match is not enough.
                if (regex.matches(url)) {
                    // The user agent is returned separately from the other headers
                    val userAgent = headers?.get("user-agent")
                    val filtered = headers?.filterNot { entry ->
                        entry.key == "user-agent"
                    }
                    return CustomHeaders(userAgent, filtered)
                }
            }
        }
        return CustomHeaders(null, null)
    }

    @Serializable
    @Keep
    data class Header(
        val regex: String? = null,
        val set: Map<String, String>? = null
    )

    @Keep
    data class CustomHeaders(
        val userAgent: String?,
        val headers: Map<String, String>?,
    )
}
