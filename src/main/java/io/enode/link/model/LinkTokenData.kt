/*
 * Turns a Base64 link token into one LinkTokenData in three decoding stages: the token holds JSON
 * with a link URL, that URL's path holds a second Base64 JSON blob, and a field of that blob is
 * parsed again into state data. Any exception along the way is logged and null is returned
 * instead.
 */
package io.enode.link.model

import android.net.Uri
import android.util.Base64

import androidx.annotation.Keep

import io.enode.link.util.EnodeLog

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
@Keep
internal data class LinkTokenData(
    val urlData: LinkTokenUrlData,
    val stateData: LinkTokenStateData,
    val state: String,
    val baseUrl: String
) {

    companion object {
        fun fromBase64(encodedString: String): LinkTokenData? {
            return try {
                // Unknown keys are ignored, so extra JSON fields in either blob do not make
                // decoding throw.
                val json = Json {
                    ignoreUnknownKeys = true
                }
                ///// First: decode linkToken from intent.data URl parameter.
                val decodedString = String(Base64.decode(encodedString, Base64.DEFAULT))
                // This urlData corresponds to ?linkToken={urldata} query parameter
                // (partnerId and linkUrl).
                val urlData = json.decodeFromString<LinkTokenUrlData>(decodedString)
                // Only the path is used; for a path of /abc, the one leading slash is removed
                // below, leaving abc to Base64-decode.
                val lastPath = Uri.parse(urlData.linkUrl).path
                ///// Second: decode json blob from linkUrl /{id} path parameter.
                val linkUrlData = lastPath?.removePrefix("/")?.let { part ->
                    json.decodeFromString<LinkTokenSessionData>(
                        String(Base64.decode(part, Base64.DEFAULT))
                    )
                } ?: LinkTokenSessionData()
                ///// Third: decode linkUrlData.linkState into state data.
                val stateData = LinkTokenStateData.fromLinkState(linkUrlData.linkState)
                // A null result from fromLinkState falls back to a default LinkTokenStateData, so
                // stateData is never null.
                LinkTokenData(
                    urlData = urlData,
                    stateData = stateData ?: LinkTokenStateData(),
                    state = linkUrlData.linkState,
                    baseUrl = linkUrlData.apiBaseUrl
                )
            } catch (e: Exception) {
                EnodeLog.e("Failed to convert Base64 into LinkTokenData", e)
                null
            }
        }
    }

}
