/*
 * Controls a toy's Bluetooth LE link. It scans for devices itself with a BluetoothLeScanner, and
 * it hands connect, reconnect, disconnect, Wi-Fi provisioning, reads and writes to
 * BluetoothAutoConnectService as intents. Connection state comes back as a broadcast that rebuilds
 * snapshot and writeProperties, and notified values arrive through ToyBleValueDispatcher. Scan
 * state and pending data requests are handled only on the main-thread handler, so public calls
 * post their work to it. close must be called to unregister the receiver and the value listener,
 * and after it every command reports ERROR_CLOSED.
 */
package com.elvofen.toys.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Base64
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

/**
 * Keeps only the application context. Scan events, connection changes and data callbacks reach the
 * caller on the main thread, because scan work runs on the handler and the receiver is registered
 * without a scheduler.
 */
class ToyBleClient(context: Context, private val listener: ToyBleListener) {
    private val appContext = context.applicationContext
    /**
     * Work that reads or changes activeScanner, activeScanCallback, scanResults,
     * pendingDataRequests or nextDataRequestId runs only on this handler, so those fields need no
     * lock.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothAdapter =
        appContext.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * Guards writes to scanRequested, since startScan and stopScan may be called from any thread
     * while the handler reads the flag.
     */
    private val scanLock = Any()
    /**
     * Holds the last reported name and RSSI for each address. It is cleared at every scan start
     * and used to hold back an onDeviceFound that would repeat the previous one.
     */
    private val scanResults = LinkedHashMap<String, ScanEntry>()
    private val pendingDataRequests = LinkedHashMap<Int, PendingDataRequest>()
    /**
     * Posted with the clamped scan duration. stopScanInternal removes it, so an early stop cannot
     * leave a stale timeout that ends a later scan.
     */
    private val scanTimeout = Runnable { stopScanInternal(NO_ERROR) }
    /**
     * Added to the shared dispatcher in init. It drops values once closed, and ByteBuffer.wrap
     * shares the array rather than copying it.
     */
    private val valueReceiver: (ByteArray) -> Unit = { value ->
        if (!closed) valueListener?.onValueChanged(ByteBuffer.wrap(value))
    }
    /**
     * Replaces the whole snapshot from extras on each broadcast. A missing state becomes
     * "disconnected", a missing phase becomes the lowercased IDLE name, and missing text fields
     * become empty.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (closed) return
            if (intent == null ||
                intent.action != "com.elvofen.toys.bluetooth.STATE_CHANGED"
            ) {
                return
            }
            snapshot = ToyBleSnapshot(
                state = intent.getStringExtra("extra_state")
                    ?: "disconnected",
                deviceAddress = intent.getStringExtra("extra_device_address").orEmpty(),
                deviceName = intent.getStringExtra("extra_device_name").orEmpty(),
                message = intent.getStringExtra("extra_message").orEmpty(),
                provisioningPhase = intent.getStringExtra("extra_provision_phase")
                    ?.lowercase(Locale.ROOT) ?: ProvisioningPhase.IDLE.name.lowercase(Locale.ROOT),
                provisioningMessage = intent.getStringExtra(
                    "extra_provision_message"
                ).orEmpty()
            )
            // The write properties are kept only while connected. Any other state resets them to
            // 0, so write checks never see the properties of an earlier connection.
            writeProperties = if (snapshot.state == "connected") {
                intent.getIntExtra("extra_write_properties", 0)
            } else {
                0
            }
            // The listener hears about every accepted broadcast, even when the new snapshot equals
            // the old one.
            listener.onConnectionStateChanged(snapshot)
        }
    }

    private var receiverRegistered = false
    private var activeScanner: BluetoothLeScanner? = null
    private var activeScanCallback: ScanCallback? = null
    /**
     * Set by startScan before the start is posted. startScanInternal and publishScanResult both
     * check it, so a stopScan arriving between the post and its run cancels the start.
     */
    private var scanRequested = false
    var snapshot: ToyBleSnapshot = initialSnapshot()
        private set
    private var valueListener: ToyBleValueListener? = null
    private var writeProperties = 0
    private var nextDataRequestId = 0
    /**
     * Set once by close and never reset, so a closed client cannot be reused.
     */
    private var closed = false

    init {
        val filter = IntentFilter("com.elvofen.toys.bluetooth.STATE_CHANGED")
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33 the sender must hold the manifest's signature permission, which only
            // this app has.
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(stateReceiver, filter, STATE_PERMISSION, null)
        }
        receiverRegistered = true
        // Both registrations made here are undone only by close.
        ToyBleValueDispatcher.shared.addListener(valueReceiver)
    }

    fun isBluetoothAvailable(): Boolean = bluetoothAdapter != null

    /**
     * A SecurityException from the adapter is reported as disabled rather than thrown.
     */
    fun isBluetoothEnabled(): Boolean = try {
        bluetoothAdapter?.isEnabled == true
    } catch (_: SecurityException) {
        false
    }

    /**
     * Checks only the Bluetooth or location set, because the notification permission is optional
     * for these commands.
     */
    fun hasRequiredPermissions(): Boolean {
        return requiredPermissions(includeNotification = false).all { permission ->
            appContext.checkSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * For example, on API 33 with includeNotification true this returns BLUETOOTH_SCAN,
     * BLUETOOTH_CONNECT and POST_NOTIFICATIONS, while on API 30 it returns only
     * ACCESS_FINE_LOCATION.
     */
    fun requiredPermissions(includeNotification: Boolean): Array<String> {
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutableListOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (includeNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            required.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return required.toTypedArray()
    }

    /**
     * Needs no permission and starts the service in the background. The answer arrives later as a
     * state broadcast.
     */
    fun requestState(): Int {
        if (closed) return ERROR_CLOSED
        return runServiceCommand(
            BluetoothAutoConnectService.createStateRequestIntent(appContext),
            foreground = false
        )
    }

    fun reconnectSavedDevice(): Int {
        if (closed) return ERROR_CLOSED
        if (!hasRequiredPermissions()) return ERROR_PERMISSION_REQUIRED
        if (!isBluetoothEnabled()) return ERROR_BLUETOOTH_DISABLED
        val savedDevice = DevicePreferenceStore(appContext).getSavedDevice()
            ?: return ERROR_NO_SAVED_DEVICE
        // The saved device is shown in the snapshot before the service acts, and the state stays
        // unchanged until a broadcast reports the real one.
        snapshot = snapshot.copy(
            deviceAddress = savedDevice.address,
            deviceName = savedDevice.name
        )
        return runServiceCommand(
            BluetoothAutoConnectService.createReconnectIntent(appContext),
            foreground = true
        )
    }

    @JvmOverloads
    fun startScan(durationMillis: Long, serviceUuids: List<String>? = null): Int {
        if (closed) return ERROR_CLOSED
        // The config is parsed first, so a bad UUID list returns ERROR_INVALID_SCAN_CONFIG even
        // when permissions are missing.
        val allowedServiceUuids =
            ScanServiceUuidPolicy.parseConfig(serviceUuids)
                ?: return ERROR_INVALID_SCAN_CONFIG
        if (!hasRequiredPermissions()) return ERROR_PERMISSION_REQUIRED
        if (!isBluetoothAvailable()) return ERROR_BLUETOOTH_UNAVAILABLE
        if (!isBluetoothEnabled()) return ERROR_BLUETOOTH_DISABLED
        val scanner = try {
            bluetoothAdapter?.bluetoothLeScanner
        } catch (_: SecurityException) {
            null
        } ?: return ERROR_BLUETOOTH_UNAVAILABLE

        // Only one scan may be requested at a time. The flag stays set until stopScan, the timeout
        // or a scan failure clears it, so repeat calls return ERROR_ALREADY_SCANNING.
        synchronized(scanLock) {
            if (scanRequested) return ERROR_ALREADY_SCANNING
            scanRequested = true
        }

        handler.post {
            // For example, 500 becomes 1000 and 120000 becomes 60000.
            val effectiveDuration =
                durationMillis.coerceIn(MIN_SCAN_MILLIS, MAX_SCAN_MILLIS)
            startScanInternal(scanner, effectiveDuration, allowedServiceUuids)
        }
        // NO_ERROR only means the start was queued. The real start or failure is reported through
        // onScanStateChanged.
        return NO_ERROR
    }

    /**
     * When no scan is active, this only clears the flag and the listener is not told, because
     * stopScanInternal reports only when a callback was active.
     */
    fun stopScan() {
        synchronized(scanLock) { scanRequested = false }
        // The flag is cleared here, so the queued stop leaves a startScan made after this call.
        handler.post { stopScanInternal(NO_ERROR, clearRequest = false) }
    }

    fun connect(address: String, name: String?): Int {
        if (closed) return ERROR_CLOSED
        if (!hasRequiredPermissions()) return ERROR_PERMISSION_REQUIRED
        if (!isBluetoothEnabled()) return ERROR_BLUETOOTH_DISABLED
        // checkBluetoothAddress accepts only uppercase colon-separated hex, so "aa:bb:cc:dd:ee:ff"
        // is rejected while "AA:BB:CC:DD:EE:FF" passes.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return ERROR_INVALID_ADDRESS
        }
        stopScan()
        return runServiceCommand(
            BluetoothAutoConnectService.createConnectIntent(appContext, address, name),
            foreground = true
        )
    }

    fun disconnect(): Int {
        if (closed) return ERROR_CLOSED
        stopScan()
        return runServiceCommand(
            BluetoothAutoConnectService.createDisconnectIntent(appContext),
            foreground = false
        )
    }

    /**
     * Only the SSID must be non-empty, and an empty password is passed on. The connected check
     * uses the cached snapshot, which updates only on the next broadcast.
     */
    fun provisionWifi(ssid: String, password: String): Int {
        if (closed) return ERROR_CLOSED
        if (!hasRequiredPermissions()) return ERROR_PERMISSION_REQUIRED
        if (!isBluetoothEnabled()) return ERROR_BLUETOOTH_DISABLED
        if (ssid.isEmpty()) return ERROR_INVALID_SSID
        if (snapshot.state != "connected") return ERROR_NOT_CONNECTED
        return runServiceCommand(
            BluetoothAutoConnectService.createProvisionWifiIntent(appContext, ssid, password),
            foreground = false
        )
    }

    fun setValueListener(listener: ToyBleValueListener?) {
        valueListener = listener
    }

    /**
     * Every outcome is delivered through the handler, never inside this call. A failure found here
     * reports -1 as the GATT status.
     */
    @JvmOverloads
    fun write(
        value: ByteBuffer,
        callback: ToyBleDataCallback,
        writeType: String = "auto"
    ) {
        val writeMode = GattWriteMode.fromConfig(writeType)
        if (writeMode == null) {
            handler.post {
                callback.onFailure(
                    if (closed) ERROR_CLOSED else ERROR_INVALID_WRITE_TYPE,
                    -1
                )
            }
            return
        }
        // Duplicating and rewinding reads the bytes from index 0 up to the limit, whatever the
        // caller's position, and leaves the caller's buffer untouched.
        val source = value.duplicate()
        source.rewind()
        // The length must be 1 to 512 bytes. For example, a buffer with limit 0 or 600 fails with
        // ERROR_INVALID_VALUE.
        if (source.remaining() !in 1..512) {
            handler.post {
                callback.onFailure(
                    if (closed) ERROR_CLOSED else ERROR_INVALID_VALUE,
                    -1
                )
            }
            return
        }
        // The private copy means later changes to the caller's buffer cannot alter the queued
        // write.
        val copy = ByteArray(source.remaining())
        source.get(copy)
        handler.post { startDataRequest(copy, callback, writeMode) }
    }

    @JvmOverloads
    fun writeBase64(value: String, writeType: String = "auto"): Int {
        if (closed) return ERROR_CLOSED
        if (!hasRequiredPermissions()) return ERROR_PERMISSION_REQUIRED
        if (!isBluetoothEnabled()) return ERROR_BLUETOOTH_DISABLED
        if (snapshot.state != "connected") return ERROR_NOT_CONNECTED
        val writeMode = GattWriteMode.fromConfig(writeType)
            ?: return ERROR_INVALID_WRITE_TYPE
        // Checked here for an immediate code and again in startDataRequest, because the connection
        // can change before the post runs.
        if (GattWritePolicy.resolve(writeProperties, writeMode) == null) {
            return ERROR_WRITE_TYPE_NOT_SUPPORTED
        }
        val bytes = Base64WritePayload.decode(value) {
            Base64.decode(it, Base64.NO_WRAP)
        } ?: return ERROR_INVALID_VALUE
        handler.post {
            startDataRequest(bytes, object : ToyBleDataCallback {
                override fun onSuccess(value: ByteBuffer) = Unit
                override fun onFailure(code: Int, gattStatus: Int) = Unit
            }, writeMode)
        }
        return NO_ERROR
    }

    /**
     * A null value marks a read, so the write-type check in startDataRequest is skipped.
     */
    fun read(callback: ToyBleDataCallback) {
        handler.post { startDataRequest(null, callback) }
    }

    private fun startDataRequest(
        value: ByteArray?,
        callback: ToyBleDataCallback,
        writeMode: GattWriteMode = GattWriteMode.AUTO
    ) {
        // The first failing condition in this order decides the code, for example closed wins over
        // missing permissions.
        val preflightError = when {
            closed -> ERROR_CLOSED
            !hasRequiredPermissions() -> ERROR_PERMISSION_REQUIRED
            !isBluetoothEnabled() -> ERROR_BLUETOOTH_DISABLED
            snapshot.state != "connected" -> ERROR_NOT_CONNECTED
            value != null &&
                GattWritePolicy.resolve(writeProperties, writeMode) == null ->
                ERROR_WRITE_TYPE_NOT_SUPPORTED
            else -> NO_ERROR
        }
        if (preflightError != NO_ERROR) {
            // The payload copy belongs to this request, so it is zeroed before the failure is
            // reported.
            value?.fill(0)
            callback.onFailure(preflightError, -1)
            return
        }
        val requestId = nextDataRequestId++
        val receiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                finishDataRequest(
                    requestId,
                    resultCode,
                    resultData?.getByteArray("extra_value")
                        ?: ByteArray(0),
                    resultData?.getInt(
                        "extra_gatt_status",
                        -1
                    ) ?: -1
                )
            }
        }
        // The result or this 15-second timeout, whichever comes first, removes the entry. The
        // other then finds nothing in finishDataRequest and does nothing.
        val timeout = Runnable {
            finishDataRequest(requestId, ERROR_OPERATION_TIMEOUT)
        }
        // The entry is stored before the service starts, so a fast result still finds it.
        pendingDataRequests[requestId] = PendingDataRequest(callback, timeout)
        handler.postDelayed(timeout, DATA_REQUEST_TIMEOUT_MILLIS)
        val startError = runServiceCommand(
            BluetoothAutoConnectService.createDataIntent(
                appContext,
                value,
                receiver,
                writeMode.configValue
            ),
            foreground = false
        )
        // A failed start finishes the request at once with that code, which also cancels the
        // timeout.
        if (startError != NO_ERROR) {
            value?.fill(0)
            finishDataRequest(requestId, startError)
        }
    }

    /**
     * Calls each request's callback at most once. The service's resultCode is used as the error
     * code, so a result of 0 (RESULT_OK, equal to NO_ERROR) counts as success.
     */
    private fun finishDataRequest(
        requestId: Int,
        errorCode: Int,
        valueBytes: ByteArray = ByteArray(0),
        gattStatus: Int = -1
    ) {
        val request = pendingDataRequests.remove(requestId) ?: return
        handler.removeCallbacks(request.timeout)
        // After close every completion, even a success, is reported as ERROR_CLOSED.
        val effectiveError = if (closed) ERROR_CLOSED else errorCode
        if (effectiveError == NO_ERROR) {
            // The callback gets a copy, so it cannot change the array held in the result.
            request.callback.onSuccess(ByteBuffer.wrap(valueBytes.copyOf()))
        } else {
            request.callback.onFailure(effectiveError, gattStatus)
        }
    }

    /**
     * Calling it twice has no further effect. Values stop at once, pending requests fail with
     * ERROR_CLOSED on the handler, the scan is stopped, and the receiver is unregistered.
     */
    fun close() {
        if (closed) return
        closed = true
        valueListener = null
        ToyBleValueDispatcher.shared.removeListener(valueReceiver)
        handler.post {
            // The keys are copied first because finishDataRequest removes entries while they are
            // being walked.
            pendingDataRequests.keys.toList().forEach { requestId ->
                finishDataRequest(requestId, ERROR_CLOSED)
            }
        }
        stopScan()
        if (receiverRegistered) {
            receiverRegistered = false
            // An IllegalArgumentException, raised when the receiver is no longer registered, is
            // ignored.
            try {
                appContext.unregisterReceiver(stateReceiver)
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    private fun startScanInternal(
        scanner: BluetoothLeScanner,
        durationMillis: Long,
        allowedServiceUuids: List<UUID>
    ) {
        // Does nothing if the client was closed, the request was withdrawn before this post ran,
        // or a scan is already active.
        if (closed || !scanRequested || activeScanCallback != null) return
        scanResults.clear()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Each callback passes itself, so results from a replaced or stopped scan fail the
                // identity check and are dropped.
                publishScanResult(this, result, allowedServiceUuids)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { publishScanResult(this, it, allowedServiceUuids) }
            }

            // Only the current scan's failure stops scanning, and its platform error code is
            // passed to the listener.
            override fun onScanFailed(errorCode: Int) {
                if (activeScanCallback === this) stopScanInternal(errorCode)
            }
        }
        activeScanner = scanner
        activeScanCallback = callback
        try {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            scanner.startScan(
                ToyBleScanFilter.createFilters(allowedServiceUuids),
                settings,
                callback
            )
            listener.onScanStateChanged(true, NO_ERROR)
            // The timeout is armed only after startScan succeeds, and it ends the scan with
            // NO_ERROR.
            handler.postDelayed(scanTimeout, durationMillis)
        } catch (_: SecurityException) {
            // A thrown start is reported as a permission or disabled-adapter error and clears the
            // request, so a new startScan is allowed.
            stopScanInternal(ERROR_PERMISSION_REQUIRED)
        } catch (_: IllegalStateException) {
            stopScanInternal(ERROR_BLUETOOTH_DISABLED)
        }
    }

    private fun publishScanResult(
        callback: ScanCallback,
        result: ScanResult,
        allowedServiceUuids: List<UUID>
    ) {
        // Results that arrive after close, after a stop or from another callback are dropped.
        if (closed || activeScanCallback !== callback || !scanRequested) return
        if (!ToyBleScanFilter.matches(
                result.scanRecord?.serviceUuids,
                allowedServiceUuids
            )
        ) {
            return
        }
        // A result whose address cannot be read is skipped. The name falls back from the device
        // name to the advertised name, then to the unknown_device string when blank.
        val address = try {
            result.device.address
        } catch (_: SecurityException) {
            return
        }
        val name = try {
            result.device.name ?: result.scanRecord?.deviceName
        } catch (_: SecurityException) {
            null
        }.orEmpty().ifBlank { appContext.getString(R.string.unknown_device) }
        val entry = ScanEntry(name = name, rssi = result.rssi)
        // The listener is told only on a change. For example, a device seen at -60 twice is
        // reported once, then again if it appears at -58.
        if (scanResults[address] != entry) {
            scanResults[address] = entry
            listener.onDeviceFound(address, name, result.rssi)
        }
    }

    /**
     * stopScan passes clearRequest false because it has already cleared the flag under the lock,
     * so a startScan made after it keeps its request.
     */
    private fun stopScanInternal(errorCode: Int, clearRequest: Boolean = true) {
        handler.removeCallbacks(scanTimeout)
        if (clearRequest) synchronized(scanLock) { scanRequested = false }
        val callback = activeScanCallback
        val scanner = activeScanner
        activeScanCallback = null
        activeScanner = null
        if (callback != null) {
            try {
                scanner?.stopScan(callback)
            } catch (_: SecurityException) {
            } catch (_: IllegalStateException) {
            }
            // The end of a scan is reported only if one was active. Its code is NO_ERROR for a
            // timeout or a stop, or the failure code otherwise.
            listener.onScanStateChanged(false, errorCode)
        }
    }

    /**
     * Connect and reconnect use a foreground start on API 26 and up. An IllegalStateException,
     * such as one thrown when the app may not start a background service, maps to
     * ERROR_SERVICE_START_FAILED.
     */
    private fun runServiceCommand(intent: Intent, foreground: Boolean): Int = try {
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
        NO_ERROR
    } catch (_: SecurityException) {
        ERROR_PERMISSION_REQUIRED
    } catch (_: IllegalStateException) {
        ERROR_SERVICE_START_FAILED
    }

    /**
     * Starts as disconnected and shows the saved device, if there is one, until the first
     * broadcast arrives.
     */
    private fun initialSnapshot(): ToyBleSnapshot {
        val savedDevice = DevicePreferenceStore(appContext).getSavedDevice()
        return ToyBleSnapshot(
            state = "disconnected",
            deviceAddress = savedDevice?.address.orEmpty(),
            deviceName = savedDevice?.name.orEmpty(),
            message = "",
            provisioningPhase = ProvisioningPhase.IDLE.name.lowercase(Locale.ROOT),
            provisioningMessage = ""
        )
    }

    /**
     * Data class equality on name and RSSI is what publishScanResult uses to detect a change.
     */
    private data class ScanEntry(val name: String, val rssi: Int)

    private data class PendingDataRequest(
        val callback: ToyBleDataCallback,
        val timeout: Runnable
    )

    /**
     * Codes 12, 13 and 15 are never produced here, but they can reach a data callback as result
     * codes from the service.
     */
    companion object {
        const val ERROR_PERMISSION_REQUIRED = 1
        const val ERROR_BLUETOOTH_DISABLED = 2
        const val ERROR_BLUETOOTH_UNAVAILABLE = 3
        const val ERROR_ALREADY_SCANNING = 4
        const val ERROR_INVALID_ADDRESS = 5
        const val ERROR_NO_SAVED_DEVICE = 6
        const val ERROR_NOT_CONNECTED = 7
        const val ERROR_INVALID_SSID = 8
        const val ERROR_SERVICE_START_FAILED = 9
        const val ERROR_CLOSED = 10
        const val ERROR_INVALID_VALUE = 11
        const val ERROR_READ_NOT_SUPPORTED = 12
        const val ERROR_OPERATION_BUSY = 13
        const val ERROR_OPERATION_TIMEOUT = 14
        const val ERROR_GATT_FAILED = 15
        const val ERROR_INVALID_WRITE_TYPE = 16
        const val ERROR_WRITE_TYPE_NOT_SUPPORTED = 17
        const val ERROR_INVALID_SCAN_CONFIG = 18

        const val RESULT_OK = 0
        const val NO_ERROR = 0
        private const val STATE_PERMISSION = "com.elvofen.toys.bluetooth.permission.STATE_CHANGED"
        /**
         * This applies to each read or write, timed from when the request is queued on the
         * handler.
         */
        private const val DATA_REQUEST_TIMEOUT_MILLIS = 15_000L
        private const val MIN_SCAN_MILLIS = 1_000L
        private const val MAX_SCAN_MILLIS = 60_000L
    }
}
