/*
 * Top-level JSON shape: an ordered list of header rules, deserialized together.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class HeadersList(
    val headers: List<HeaderItem>
)
