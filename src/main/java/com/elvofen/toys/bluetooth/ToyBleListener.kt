/*
 * Receives found devices, scan state changes with an error code, and connection snapshots.
 */
package com.elvofen.toys.bluetooth

interface ToyBleListener {
    fun onDeviceFound(address: String, name: String?, rssi: Int)

    fun onScanStateChanged(scanning: Boolean, errorCode: Int)

    fun onConnectionStateChanged(snapshot: ToyBleSnapshot)
}
