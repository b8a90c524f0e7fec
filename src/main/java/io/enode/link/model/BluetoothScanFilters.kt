/*
 * Serializable scan filter holding a list of service strings, which may be null.
 */
package io.enode.link.model

import kotlinx.serialization.Serializable

@Serializable
data class BluetoothScanFilters(val services: List<String>?)
