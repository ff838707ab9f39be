package com.elvofen.toys.bluetooth.example

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.elvofen.toys.bluetooth.BluetoothAutoConnectService
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the toy, a device that is not rebuilt here: it advertises over Robolectric's Bluetooth
 * shadows, accepts the GATT link with one write/notify/read channel, and sends notifications.
 * It also does Android's part under Robolectric: each service intent the app starts is run on one
 * BluetoothAutoConnectService, and main-thread posts and broadcasts are delivered.
 */
class SimulatedToy(private val app: Application, val address: String = "A4:C1:38:00:00:01") {
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val service = Robolectric.buildService(BluetoothAutoConnectService::class.java).create().get()
    private var startId = 0
    /** What the app last wrote, copied before the app zeroes its payload. */
    var lastWritten = ""
        private set
    val channel = BluetoothGattCharacteristic(
        CHANNEL_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY or
            BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply { addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val gattService = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(channel) }

    val device: BluetoothDevice get() = adapter.getRemoteDevice(address)
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    init {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(adapter).setEnabled(true)
        // Every GATT link the service opens to this toy is accepted at once.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(gattService)
            shadowOf(gatt).allowCharacteristicNotification(channel)
            shadowOf(gatt).notifyConnection(address)
        }
    }

    /** Advertises the toy's broadcast service UUID 0x9999 and its name. */
    fun advertise(name: String, rssi: Int = -50) {
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 1, 6, 3, 3, 0x99.toByte(), 0x99.toByte(), (nameBytes.size + 1).toByte(), 9) + nameBytes
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L))
    }

    /** Sends one notification on the channel, as the toy's firmware would. */
    fun notify(text: String) {
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, channel, text.toByteArray())
        runPending()
    }

    /** The toy drops the link with the given HCI status (19: remote terminated, 8: timeout). */
    fun dropLink(status: Int) {
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
        runPending()
    }

    /** Runs every service intent the app has started, then every due post and broadcast. */
    fun runPending() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Called as Android calls it; the controller's startCommand would also run the posts.
            service.onStartCommand(intent, 0, ++startId)
            shadowOf(device).bluetoothGatts.lastOrNull()?.let { shadowOf(it).latestWrittenBytes }
                ?.let { lastWritten = String(it) }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHANNEL_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
