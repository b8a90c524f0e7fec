package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Diagnostic data collected from the Android device.
 */
@Serializable
@Keep
data class DeviceInfo(
    @SerialName("build_properties") val buildProperties: Map<String, String>,
    @SerialName("build_version_properties") val buildVersionProperties: Map<String, String>,
    @SerialName("radio_version") val radioVersion: String,
    @SerialName("app_info") val appInfo: AppInfo,
    @SerialName("display_info") val displayInfo: DisplayInfo,
    @SerialName("total_ram_mb") val totalRamMb: Long, // Serialized as a Long int
    val locale: String,
    @SerialName("time_zone") val timeZone: String,
    @SerialName("device_type") val deviceType: DeviceType
) {
    /**
     * Information about the host application/SDK runtime.
     */
    @Serializable
    @Keep
    data class AppInfo(
        @SerialName("package_name") val packageName: String,
        @SerialName("version_name") val versionName: String,
        @SerialName("version_code") val versionCode: Long,
        @SerialName("target_sdk") val targetSdk: Int,
        @SerialName("min_sdk") val minSdk: Int,
        // Field for graceful failure, defaulting to null
        @SerialName("collection_error") val collectionError: String? = null
    )

    /**
     * Diagnostic information about the device screen (display metrics).
     */
    @Serializable
    @Keep
    data class DisplayInfo(
        @SerialName("density_dpi") val densityDpi: Int,
        @SerialName("width_pixels") val widthPixels: Int,
        @SerialName("height_pixels") val heightPixels: Int,
        val xdpi: Float,
        val ydpi: Float,
        @SerialName("density_scale") val densityScale: Float,
        @SerialName("collection_error") val collectionError: String? = null
    )

    /**
     * Booleans indicating the type of the device.
     */
    @Serializable
    @Keep
    data class DeviceType(
        @SerialName("is_emulator") val isEmulator: Boolean,
        @SerialName("is_tv") val isTv: Boolean,
        @SerialName("is_watch") val isWatch: Boolean,
        @SerialName("is_automotive") val isAutomotive: Boolean,
        @SerialName("collection_error") val collectionError: String? = null
    )
}
