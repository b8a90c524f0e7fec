/*
 * Serializable device request of scan filters plus optional service strings, each list nullable.
 */
package io.enode.link.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestDeviceRequest(
    val filters: List<BluetoothScanFilters>?,
    val optionalServices: List<String>?)
