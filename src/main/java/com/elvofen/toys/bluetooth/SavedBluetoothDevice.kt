/*
 * Pairs a device address with its name as a value type.
 */
package com.elvofen.toys.bluetooth

data class SavedBluetoothDevice(
    val address: String,
    val name: String,
)
