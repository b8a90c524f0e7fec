/*
 * One parsed rule: a URL pattern and the headers it sets.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class HeaderItem (
    val regex: String? = null,
    val set: Map<String, String>? = null
)
