/*
 * Wraps one queued GATT read or write with its callback, keeps a private copy of the payload, and
 * delivers at most one result.
 */
package com.elvofen.toys.bluetooth

class GattOperation(
    val kind: GattOperationKind,
    value: ByteArray = ByteArray(0),
    private val callback: (Int, ByteArray, Int) -> Unit
) {
    val value = value.copyOf()
    private var completed = false

    fun complete(code: Int, result: ByteArray = ByteArray(0), gattStatus: Int = -1) {
        if (completed) return
        completed = true
        val safeResult = result.copyOf()
        // The payload copy is zeroed before the callback runs.
        value.fill(0)
        callback(code, safeResult, gattStatus)
    }
}
