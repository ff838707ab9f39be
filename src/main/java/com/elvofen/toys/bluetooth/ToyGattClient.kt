/*
 * Drives one Bluetooth LE GATT connection to a toy. It finds a protocol service with a write and a
 * notify characteristic, enables notifications, asks for a larger MTU, and then serves either a
 * Wi-Fi provisioning run or single generic read and write requests. Setup runs in order:
 * initialize, then onDescriptorWrite, then onMtuChanged, and finally markReady. The public on*
 * methods take the matching GATT callbacks. At most one thing is in flight at a time, because
 * operation, pendingPacket and an active session each block new work through sendWifi and
 * operationError. Two Runnables posted on handler limit how long a generic operation and a
 * provisioning run may take, and close sets closed so that late callbacks are ignored.
 */
package com.elvofen.toys.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.os.Handler
import java.util.UUID

class ToyGattClient(
    private val gatt: BluetoothGatt,
    private val handler: Handler,
    private val onReady: () -> Unit,
    private val onConnectionFailure: (Int) -> Unit,
    private val onProgress: (ProvisioningPhase, Int?) -> Unit,
    private val onValue: (ByteArray) -> Unit = {},
) {
    private val session = ProvisioningSession()
    private val notificationDecoder = NotificationEventDecoder()
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var readCharacteristic: BluetoothGattCharacteristic? = null
    private var pendingDescriptor: BluetoothGattDescriptor? = null
    // Holds the outgoing Wi-Fi packet until its write callback arrives; every path that clears it
    // zeroes the bytes first.
    private var pendingPacket: ByteArray? = null
    // Holds the single generic read or write in flight; its callback is completed exactly once, by
    // finishOperation.
    private var operation: GattOperation? = null
    private var ready = false
    private var closed = false
    // Set only while this client's own MTU request is outstanding, so an unrequested MTU change
    // updates mtu but does not mark the client ready.
    private var requestingMtu = false
    // 23 is the default BLE ATT MTU, used until a larger value is negotiated.
    private var mtu = 23

    // Runs 30 s after sendWifi and acts only if the session is still active or its write never
    // completed, reporting both a provisioning failure and a reconnect failure.
    private val provisioningTimeout = Runnable {
        if (session.phase.isActive || pendingPacket != null) {
            failProvisioning(R.string.provision_timeout)
            onConnectionFailure(R.string.provision_reconnect)
        }
    }

    // ready is cleared, so operationError rejects every later request on this client after a
    // stalled operation.
    private val operationTimeout = Runnable {
        if (operation != null) {
            ready = false
            finishOperation(ToyBleClient.ERROR_OPERATION_TIMEOUT)
            onConnectionFailure(R.string.provision_reconnect)
        }
    }

    // Must run after service discovery, since it reads gatt.services.
    fun initialize() {
        if (closed) return
        // The scan stops at the first protocol service that yields both a writer and a notifier; a
        // service with only one of them is skipped.
        for (service in gatt.services) {
            if (!GattChannelPolicy.isProtocolService(service.uuid)) continue
            val characteristics = service.characteristics
            // Prefer one characteristic that both writes and notifies; otherwise pair separate ones.
            val combined = characteristics.firstOrNull { canWrite(it) && canNotify(it) }
            val writer = combined ?: characteristics.firstOrNull { canWrite(it) }
            val notifier = combined ?: characteristics.firstOrNull { canNotify(it) }
            if (writer != null && notifier != null) {
                writeCharacteristic = writer
                notifyCharacteristic = notifier
                // A readable characteristic from the chosen pair is preferred; otherwise any
                // readable one in the same service is used, and none leaves reads unsupported.
                readCharacteristic = listOf(writer, notifier)
                    .firstOrNull { canRead(it) }
                    ?: characteristics.firstOrNull { canRead(it) }
                break
            }
        }

        // writeCharacteristic and notifyCharacteristic are only set together, so a null here means
        // no service matched.
        val notify = notifyCharacteristic
        if (notify == null) {
            onConnectionFailure(R.string.protocol_channel_missing)
            return
        }

        val descriptor = notify.getDescriptor(CCCD_UUID)
        if (descriptor == null) {
            onConnectionFailure(R.string.notify_failed)
            return
        }
        // Stored before the write so onDescriptorWrite can ignore callbacks for other descriptors.
        pendingDescriptor = descriptor
        // When a characteristic supports both, notifications are chosen over indications.
        val value = if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        // Because of &&, the descriptor is not written if enabling local notifications fails.
        val started = tryOperation {
            gatt.setCharacteristicNotification(notify, true) &&
                writeDescriptor(descriptor, value)
        }
        if (!started) onConnectionFailure(R.string.notify_failed)
    }

    // After the CCCD write succeeds, the client asks for an MTU of 517. If that request cannot
    // even start, it becomes ready at once and keeps the current mtu.
    fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int) {
        if (closed || descriptor != pendingDescriptor) return
        pendingDescriptor = null
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onConnectionFailure(R.string.notify_failed)
            return
        }
        requestingMtu = true
        val requested = tryOperation { gatt.requestMtu(517) }
        if (!requested) {
            requestingMtu = false
            markReady()
        }
    }

    fun onMtuChanged(value: Int, status: Int) {
        if (closed) return
        // Values below 23 or failed statuses leave mtu unchanged; for example, a success with 247
        // sets mtu to 247.
        if (status == BluetoothGatt.GATT_SUCCESS && value >= 23) mtu = value
        if (requestingMtu) {
            requestingMtu = false
            markReady()
        }
    }

    // Checks run in order: an active session silently ignores the call, then busy, not ready,
    // empty SSID and oversize packets each report FAILED with their own message.
    fun sendWifi(ssid: String, password: String) {
        if (session.phase.isActive) return
        if (operation != null || pendingPacket != null) {
            onProgress(ProvisioningPhase.FAILED, R.string.ble_operation_busy)
            return
        }
        val writer = writeCharacteristic
        if (closed || !ready || writer == null) {
            onProgress(ProvisioningPhase.FAILED, R.string.provision_not_ready)
            return
        }
        if (ssid.isEmpty()) {
            onProgress(ProvisioningPhase.FAILED, R.string.wifi_ssid_required)
            return
        }
        val packet = ToyProtocol.wifiPacket(ssid, password)
        // The rejected packet was built from the password, so it is zeroed before it is dropped.
        if (packet.size > ToyProtocol.maxPayloadBytes(mtu)) {
            packet.fill(0)
            onProgress(ProvisioningPhase.FAILED, R.string.provision_payload_too_large)
            return
        }

        // The session starts and pendingPacket is set before publishProgress, so the progress
        // check sees the pending write; the timeout is posted before the write so a stalled write
        // is still bounded.
        session.start()
        notificationDecoder.reset()
        pendingPacket = packet
        publishProgress()
        handler.postDelayed(provisioningTimeout, PROVISION_TIMEOUT_MILLIS)
        if (!tryOperation { writeValue(writer, packet) }) {
            failProvisioning(R.string.provision_write_failed)
        }
    }

    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
        if (closed) return
        // The same characteristic carries generic writes and provisioning writes; a pending
        // generic WRITE takes the callback first and receives the raw status.
        if (characteristic == writeCharacteristic && operation?.kind == GattOperationKind.WRITE) {
            finishOperation(if (status == BluetoothGatt.GATT_SUCCESS) ToyBleClient.NO_ERROR else ToyBleClient.ERROR_GATT_FAILED, gattStatus = status)
            return
        }
        if (characteristic != writeCharacteristic || pendingPacket == null) return
        // The packet is zeroed even if the session has already ended, for example after a timeout.
        clearPendingPacket()
        if (session.phase.isActive) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                session.onWriteComplete()
                publishProgress()
            } else {
                failProvisioning(R.string.provision_write_failed)
            }
        }
    }

    // Every notification from the protocol characteristic reaches onValue, but only an active
    // session feeds the decoder.
    fun onNotification(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (closed || characteristic != notifyCharacteristic) return
        // onValue gets its own copy, separate from the array handed to the decoder.
        onValue(value.copyOf())
        if (!session.phase.isActive) return
        // append returns null until the accumulated bytes yield an event.
        val event = notificationDecoder.append(value)
        if (event != null) {
            session.onEvent(event)
            publishProgress()
        }
    }

    // Rejections call back synchronously with an empty array and status -1. The checks run in
    // order: client state, missing characteristic, unsupported write mode, then size against mtu.
    internal fun write(
        value: ByteArray,
        callback: (Int, ByteArray, Int) -> Unit,
        writeMode: GattWriteMode = GattWriteMode.AUTO,
    ) {
        val error = operationError()
        if (error != ToyBleClient.NO_ERROR) return callback(error, ByteArray(0), -1)
        val characteristic = writeCharacteristic ?: return callback(ToyBleClient.ERROR_NOT_CONNECTED, ByteArray(0), -1)
        if (GattWritePolicy.resolve(characteristic.properties, writeMode) == null) return callback(ToyBleClient.ERROR_WRITE_TYPE_NOT_SUPPORTED, ByteArray(0), -1)
        if (!GattIoPolicy.validWriteSize(value.size, mtu)) return callback(ToyBleClient.ERROR_INVALID_VALUE, ByteArray(0), -1)
        val active = GattOperation(GattOperationKind.WRITE, value, callback)
        operation = active
        // The timeout is posted before the write starts; finishOperation removes it again, whether
        // the start fails or the callback arrives.
        handler.postDelayed(operationTimeout, OPERATION_TIMEOUT_MILLIS)
        if (!tryOperation { writeValue(characteristic, active.value, writeMode) }) finishOperation(ToyBleClient.ERROR_GATT_FAILED)
    }

    internal fun read(callback: (Int, ByteArray, Int) -> Unit) {
        val error = operationError()
        if (error != ToyBleClient.NO_ERROR) return callback(error, ByteArray(0), -1)
        // A missing readable characteristic is reported as unsupported rather than not connected.
        val characteristic = readCharacteristic ?: return callback(ToyBleClient.ERROR_READ_NOT_SUPPORTED, ByteArray(0), -1)
        operation = GattOperation(GattOperationKind.READ, callback = callback)
        handler.postDelayed(operationTimeout, OPERATION_TIMEOUT_MILLIS)
        if (!tryOperation { gatt.readCharacteristic(characteristic) }) finishOperation(ToyBleClient.ERROR_GATT_FAILED)
    }

    fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        if (closed || characteristic != readCharacteristic || operation?.kind != GattOperationKind.READ) return
        finishOperation(if (status == BluetoothGatt.GATT_SUCCESS) ToyBleClient.NO_ERROR else ToyBleClient.ERROR_GATT_FAILED, value, status)
    }

    // Passes whether the client is usable, whether something is in flight and whether provisioning
    // runs; NO_ERROR means a new request may start.
    private fun operationError() = GattIoPolicy.requestError(!closed && ready, operation != null || pendingPacket != null, session.phase.isActive)

    // Returns null when nothing is pending. operation is cleared before complete runs, so the
    // callback may start a new request.
    private fun finishOperation(code: Int, value: ByteArray = ByteArray(0), gattStatus: Int = -1): Unit? = operation?.let {
        operation = null
        handler.removeCallbacks(operationTimeout)
        // Below API 33 the write value is cached on the characteristic object, so it is emptied.
        if (it.kind == GattOperationKind.WRITE && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) writeCharacteristic?.value = ByteArray(0)
        it.complete(code, value, gattStatus)
    }

    // closed and ready are set before anything is completed, so callbacks fired from here cannot
    // start new work or be acted on.
    fun close() {
        closed = true
        ready = false
        // Setting `closed` first makes late GATT callbacks no-ops. The pending operation's
        // callback is then completed with ERROR_NOT_CONNECTED.
        finishOperation(ToyBleClient.ERROR_NOT_CONNECTED)
        handler.removeCallbacks(provisioningTimeout)
        if (session.phase.isActive) failProvisioning(R.string.provision_disconnected)
        clearPendingPacket()
        writeCharacteristic = null
        notifyCharacteristic = null
        readCharacteristic = null
        pendingDescriptor = null
        notificationDecoder.reset()
    }

    // Calls onReady at most once per client, and never after close.
    private fun markReady() {
        if (!ready && !closed) {
            ready = true
            onReady()
        }
    }

    private fun failProvisioning(message: Int) {
        session.fail()
        clearPendingPacket()
        notificationDecoder.reset()
        handler.removeCallbacks(provisioningTimeout)
        onProgress(ProvisioningPhase.FAILED, message)
    }

    // While a session is still active the timeout stays posted, because the session may still be
    // waiting for notifications.
    private fun clearPendingPacket() {
        pendingPacket?.fill(0)
        pendingPacket = null
        if (!session.phase.isActive) handler.removeCallbacks(provisioningTimeout)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) writeCharacteristic?.value = ByteArray(0)
    }

    private fun publishProgress() {
        // Once nothing is active or pending the provisioning timeout is dropped; the current phase
        // is reported with no message.
        if (!session.phase.isActive && pendingPacket == null) handler.removeCallbacks(provisioningTimeout)
        onProgress(session.phase, null)
    }

    private fun canWrite(characteristic: BluetoothGattCharacteristic) =
        characteristic.properties and (
            BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            ) != 0

    // Returns 0 when no write characteristic has been chosen.
    internal fun writeProperties() = writeCharacteristic?.properties ?: 0

    private fun canRead(characteristic: BluetoothGattCharacteristic) =
        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0

    // A characteristic counts as notifying only if it has the protocol UUID, NOTIFY or INDICATE,
    // and a CCCD to enable it.
    private fun canNotify(characteristic: BluetoothGattCharacteristic) =
        GattChannelPolicy.isProtocolNotification(characteristic.uuid) &&
            characteristic.properties and (
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE
                ) != 0 &&
            characteristic.getDescriptor(CCCD_UUID) != null

    // From API 33 the call returns a status code that is compared with GATT_SUCCESS; older
    // versions set the value on the descriptor and return a boolean.
    @SuppressLint("MissingPermission")
    private fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = value
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
    }

    // Returns false without writing when GattWritePolicy finds no write type for the requested
    // mode.
    @SuppressLint("MissingPermission")
    private fun writeValue(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeMode: GattWriteMode = GattWriteMode.AUTO,
    ): Boolean {
        val writeType = GattWritePolicy.resolve(characteristic.properties, writeMode) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.writeType = writeType
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
    }

    // Only these three exception types become a failed start; any other exception propagates to
    // the caller.
    private fun tryOperation(block: () -> Boolean): Boolean = try {
        block()
    } catch (_: SecurityException) {
        false
    } catch (_: IllegalStateException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    private companion object {
        /**
         * Standard UUID of the Client Characteristic Configuration Descriptor (0x2902), which
         * switches notifications or indications on.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val OPERATION_TIMEOUT_MILLIS = 10_000L
        const val PROVISION_TIMEOUT_MILLIS = 30_000L
    }
}
