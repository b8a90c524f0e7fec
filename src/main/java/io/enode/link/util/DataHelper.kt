package io.enode.link.util

/**
 * Converts between bytes and their hex text: two lowercase hex digits a byte, no separator.
 */
internal object DataHelper {

    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun hexToBytes(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
