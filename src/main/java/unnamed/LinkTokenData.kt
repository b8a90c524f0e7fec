/*
 * Serializable pair of a link URL and redirect URI.
 */
package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LinkTokenData")
data class LinkTokenData(
    val linkUrl: String,
    val redirectUri: String
)
