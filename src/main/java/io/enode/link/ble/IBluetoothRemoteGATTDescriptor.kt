package io.enode.link.ble

interface IBluetoothRemoteGATTDescriptor {

    /**
     * Retrieves the value of the Descriptor by querying the Bluetooth GATT Server.
     */
    fun readValue(): ByteArray

    /**
     * Write the value of a Descriptor.
     * This function does not touch the <em>Client Characteristic Configuration</em>
     * Descriptor.
     *
     * @param [callback] - Invoked upon completion or failure of the write request.
     */
    fun writeValue(data: ByteArray, callback : (Exception?) -> Unit)
}
