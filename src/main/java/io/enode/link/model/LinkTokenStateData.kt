/*
 * Turns a link state string into a LinkTokenStateData by Base64-decoding it and parsing the text
 * as JSON, skipping unknown keys; bad Base64 or bad JSON yields null rather than throwing.
 */
package io.enode.link.model

import android.util.Base64
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The decoded link state of a LinkToken.
 */
@Keep
@Serializable
internal class LinkTokenStateData {

    companion object {
        fun fromLinkState(linkState: String): LinkTokenStateData? = try {
            Json { ignoreUnknownKeys = true }.decodeFromString(
                serializer(),
                String(Base64.decode(linkState, Base64.DEFAULT))
            )
        } catch (e: Exception) {
            null
        }
    }
}
