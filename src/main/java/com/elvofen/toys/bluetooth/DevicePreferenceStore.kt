/*
 * Persists one remembered Bluetooth device, an address and a display name, in private shared
 * preferences. A blank or missing name becomes the default name on both save and read.
 */
package com.elvofen.toys.bluetooth

import android.content.Context

class DevicePreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getSavedDevice(): SavedBluetoothDevice? {
        // Without a stored address there is no saved device, even if a name remains.
        val address = preferences.getString(KEY_DEVICE_ADDRESS, null) ?: return null
        val name = preferences.getString(KEY_DEVICE_NAME, null)?.ifBlank { DEFAULT_DEVICE_NAME } ?: DEFAULT_DEVICE_NAME
        return SavedBluetoothDevice(address = address, name = name)
    }

    fun saveDevice(address: String, name: String?) {
        preferences.edit()
            .putString(KEY_DEVICE_ADDRESS, address)
            .putString(KEY_DEVICE_NAME, name?.ifBlank { DEFAULT_DEVICE_NAME } ?: DEFAULT_DEVICE_NAME)
            .apply()
    }

    fun clearSavedDevice() {
        // This wipes every key in this preferences file, not just the two device keys.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "toy_bluetooth_device"
        const val KEY_DEVICE_ADDRESS = "device_address"
        const val KEY_DEVICE_NAME = "device_name"
        const val DEFAULT_DEVICE_NAME = "潮玩设备"
    }
}
