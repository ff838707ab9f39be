/*
 * Gate checks for GATT I/O: write sizes must lie between one byte and the MTU-derived protocol
 * limit, and requests get an error code.
 */
package com.elvofen.toys.bluetooth

object GattIoPolicy {
    fun validWriteSize(size: Int, mtu: Int): Boolean =
        size in 1..ToyProtocol.maxPayloadBytes(mtu)

    fun requestError(
        ready: Boolean,
        pendingGattOperation: Boolean,
        provisioningActive: Boolean
    ): Int = when {
        // Readiness is checked first, so a client that is not ready reports not-connected even
        // while busy.
        !ready -> ToyBleClient.ERROR_NOT_CONNECTED
        pendingGattOperation || provisioningActive -> ToyBleClient.ERROR_OPERATION_BUSY
        else -> ToyBleClient.NO_ERROR
    }
}
