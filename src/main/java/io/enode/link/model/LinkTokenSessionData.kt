package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * The session part of a LinkToken, carried Base64-encoded as the path of its link URL.
 */
@Keep
@Serializable
internal data class LinkTokenSessionData(
    val linkState: String = "",
    val apiBaseUrl: String = ""
)
