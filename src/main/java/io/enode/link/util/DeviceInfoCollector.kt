/*
 * Builds a DeviceInfo snapshot of the running device and app from Build fields, package data,
 * display metrics, total memory, default locale, time zone and UI mode. collect calls each helper
 * once per call and keeps no state of its own. appInfo, displayInfo and deviceType catch any
 * Exception and return a zeroed or false result whose collectionError holds the exception text.
 * Radio version and RAM fall back to an empty string and -1, so one failing source does not lose
 * the others.
 */
package io.enode.link.util

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import io.enode.link.model.DeviceInfo
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.TimeZone

/**
 * Collects the [DeviceInfo] that EnodeLog ships with the first log shipment after it changed.
 */
internal object DeviceInfoCollector {

    /**
     * Build and Build.VERSION are read by reflection over their public fields; a field whose get
     * fails, or whose value is not a String, an array or an Int, is dropped from the map.
     */
    fun collect(context: Context): DeviceInfo = DeviceInfo(
        buildProperties = staticFields(Build::class.java),
        buildVersionProperties = staticFields(Build.VERSION::class.java),
        radioVersion = runCatching { Build.getRadioVersion() }.getOrNull() ?: "",
        appInfo = appInfo(context),
        displayInfo = displayInfo(context),
        totalRamMb = runCatching {
            // getMemoryInfo fills this object in place; any failure on the way, including the
            // cast, gives -1.
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            // Bytes to whole megabytes, rounded down: 3,221,225,472 bytes gives 3072.
            memoryInfo.totalMem / (1024 * 1024)
        }.getOrDefault(-1L),
        locale = Locale.getDefault().toLanguageTag(),
        timeZone = TimeZone.getDefault().id,
        deviceType = deviceType(context)
    )

    /** The public static String and String[] fields of a Build class, by name. */
    private fun staticFields(type: Class<*>): Map<String, String> = type.fields
        .filter { Modifier.isStatic(it.modifiers) }
        .mapNotNull { field ->
            when (val value = runCatching { field.get(null) }.getOrNull()) {
                is String -> field.name to value
                is Array<*> -> field.name to value.joinToString(",")
                is Int -> field.name to value.toString()
                else -> null
            }
        }
        .toMap()

    private fun appInfo(context: Context): DeviceInfo.AppInfo = try {
        // Flags 0 asks for no extra package details; versionName can be null and becomes an empty
        // string below.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val applicationInfo = context.applicationInfo
        DeviceInfo.AppInfo(
            packageName = context.packageName,
            versionName = packageInfo.versionName ?: "",
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
            targetSdk = applicationInfo.targetSdkVersion,
            minSdk = applicationInfo.minSdkVersion
        )
    } catch (e: Exception) {
        // The fallback keeps the package name, zeroes the numbers and records the reason.
        DeviceInfo.AppInfo(context.packageName ?: "", "", 0, 0, 0, collectionError = e.toString())
    }

    private fun displayInfo(context: Context): DeviceInfo.DisplayInfo = try {
        val metrics = context.resources.displayMetrics
        DeviceInfo.DisplayInfo(
            densityDpi = metrics.densityDpi,
            widthPixels = metrics.widthPixels,
            heightPixels = metrics.heightPixels,
            xdpi = metrics.xdpi,
            ydpi = metrics.ydpi,
            densityScale = metrics.density
        )
    } catch (e: Exception) {
        // All-zero metrics mark a failure, told apart from real values by collectionError.
        DeviceInfo.DisplayInfo(0, 0, 0, 0f, 0f, 0f, collectionError = e.toString())
    }

    private fun deviceType(context: Context): DeviceInfo.DeviceType = try {
        val packageManager = context.packageManager
        // The as? and ?. leave uiMode null when the service is missing, so then only the system
        // features decide each flag.
        val uiMode = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        // Each form factor is true if either the current UI mode type or a declared system feature
        // says so; isEmulator is matched only on build strings.
        DeviceInfo.DeviceType(
            isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
                Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.contains("sdk"),
            isTv = uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            isWatch = uiMode == Configuration.UI_MODE_TYPE_WATCH ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH),
            isAutomotive = uiMode == Configuration.UI_MODE_TYPE_CAR ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
        )
    } catch (e: Exception) {
        // On failure every flag is false, with the reason attached.
        DeviceInfo.DeviceType(false, false, false, false, collectionError = e.toString())
    }
}
