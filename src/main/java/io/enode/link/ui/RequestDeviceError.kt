/*
 * Device-request failure reasons, each paired with a string key naming the failure.
 */
package io.enode.link.ui

enum class RequestDeviceError(val failureReason: String) {
    BLUETOOTH_UNAVAILABLE("error_bluetooth_unavailable"),
    LOCATION_UNAVAILABLE("error_location_unavailable"),
    PERMISSIONS_DENIED("error_permissions_denied")
}
