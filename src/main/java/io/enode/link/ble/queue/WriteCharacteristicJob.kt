/*
 * Holds the data for a characteristic write, its completion callback and two attempt counts.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep

@Keep
internal data class WriteCharacteristicJob (
        val callback: (Exception?) -> Unit,
        val data: ByteArray,
        val valueAttempts: Int,
        val writeAttempts: Int
)
