package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Represents the link URL and redirect URI of a LinkToken.
 */
@Keep
@Serializable
data class LinkTokenUrlData(
    val linkUrl: String = "",
    val redirectUri: String = ""
)
