/*
 * Declares a contract for message types that render themselves as strings.
 */
package io.enode.link.bridge

interface BridgeMessage {
    fun serialize(): String
}
