/*
 * Picks the Android write type for a characteristic from its property bits and the requested mode,
 * or returns null when it cannot be written that way.
 */
package com.elvofen.toys.bluetooth

import android.bluetooth.BluetoothGattCharacteristic

object GattWritePolicy {
    fun resolve(properties: Int, mode: GattWriteMode): Int? {
        val supportsWithResponse = properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        val supportsWithoutResponse =
            properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        return when (mode) {
            // AUTO prefers acknowledged writes, so a characteristic that advertises both
            // properties gets WRITE_TYPE_DEFAULT.
            GattWriteMode.AUTO -> when {
                supportsWithResponse -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                supportsWithoutResponse ->
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                else -> null
            }

            // The explicit modes never fall back to the other write type.
            GattWriteMode.WITH_RESPONSE ->
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT.takeIf { supportsWithResponse }

            GattWriteMode.WITHOUT_RESPONSE ->
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE.takeIf {
                    supportsWithoutResponse
                }
        }
    }
}
