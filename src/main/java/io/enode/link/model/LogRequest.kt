/*
 * Models a serializable batch of log messages, each with level, millisecond timestamp, and
 * optional stack trace and device details.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class LogRequest(
    val version: String,
    val messages: List<LogMessage>,
    @EncodeDefault
    val platform:String = "android"
) {

    @Keep
    @Serializable
    data class LogMessage(
        val msg: String,
        val level: Level,
        val timestampMs: Long,
        val stackTrace: String? = null,
        @SerialName("device_info")
        val deviceInfo: DeviceInfo? = null
    ) {
        /**
         * Each level is serialized by its constant name, such as "ERROR".
         */
        enum class Level { INFO, ERROR }
    }
}
