package com.elvofen.toys.bluetooth

object GattIoPolicy {
    fun validWriteSize(size: Int, mtu: Int): Boolean =
        size in 1..ToyProtocol.maxPayloadBytes(mtu)

    fun requestError(
        ready: Boolean,
        pendingGattOperation: Boolean,
        provisioningActive: Boolean
    ): Int = when {
        !ready -> 7
        pendingGattOperation || provisioningActive -> 13
        else -> 0
    }
}
