package com.elvofen.toys.bluetooth

import android.Manifest
import android.os.Looper
import com.elvofen.toys.bluetooth.ToyBleClient.Companion.ERROR_CLOSED
import com.elvofen.toys.bluetooth.ToyBleClient.Companion.NO_ERROR
import com.elvofen.toys.bluetooth.example.SimulatedToy
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each feature through ToyBleClient, with SimulatedToy as the toy and Android's part. */
@RunWith(RobolectricTestRunner::class)
class ToyBleClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val snapshots = mutableListOf<ToyBleSnapshot>()
    private val listener = object : ToyBleListener {
        override fun onDeviceFound(address: String, name: String?, rssi: Int) { events += "found $address $name" }
        override fun onScanStateChanged(scanning: Boolean, errorCode: Int) { events += "scanning $scanning $errorCode" }
        override fun onConnectionStateChanged(snapshot: ToyBleSnapshot) { snapshots += snapshot }
    }
    private val results = mutableListOf<String>()
    private val data = object : ToyBleDataCallback {
        override fun onSuccess(value: ByteBuffer) { results += "ok " + String(ByteArray(value.remaining()).also { value.get(it) }) }
        override fun onFailure(code: Int, gattStatus: Int) { results += "fail $code $gattStatus" }
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun connected(): Pair<SimulatedToy, ToyBleClient> {
        val toy = SimulatedToy(app)
        val client = ToyBleClient(app, listener)
        assertEquals(NO_ERROR, client.connect(toy.address, "Toy"))
        toy.runPending()
        assertEquals("connected", client.snapshot.state)
        return toy to client
    }

    @Test
    fun readinessFollowsPermissionsAndAdapter() {
        val client = ToyBleClient(app, listener)
        assertTrue(client.isBluetoothAvailable())
        assertFalse(client.hasRequiredPermissions())
        assertEquals(ToyBleClient.ERROR_PERMISSION_REQUIRED, client.startScan(1_000))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in client.requiredPermissions(true))
        SimulatedToy(app)
        assertTrue(client.hasRequiredPermissions())
        assertTrue(client.isBluetoothEnabled())
    }

    @Test
    fun scanReportsToysWithTheServiceUuidUntilItTimesOut() {
        val toy = SimulatedToy(app)
        val nameless = SimulatedToy(app, "A4:C1:38:00:00:02")
        toy.advertise("BLEToy")
        nameless.advertise(" ")
        val client = ToyBleClient(app, listener)
        assertEquals(ToyBleClient.ERROR_INVALID_SCAN_CONFIG, client.startScan(1_000, listOf("not-a-uuid")))
        assertEquals(NO_ERROR, client.startScan(200))
        assertEquals(ToyBleClient.ERROR_ALREADY_SCANNING, client.startScan(200))
        toy.runPending()
        assertTrue("found ${toy.address} BLEToy" in events)
        assertTrue("found ${nameless.address} 未知设备" in events)
        idleFor(1_000)
        assertEquals("scanning false 0", events.last())
        val before = events.size
        client.stopScan()
        assertEquals(NO_ERROR, client.startScan(200))
        toy.runPending()
        assertTrue("scanning true 0" in events.drop(before))
    }

    @Test
    fun connectOpensTheLinkAndSavesTheDevice() {
        val (toy, client) = connected()
        assertEquals(listOf("connecting", "connected"), snapshots.map { it.state })
        assertEquals(toy.address, client.snapshot.deviceAddress)
        assertEquals(SavedBluetoothDevice(toy.address, "Toy"), DevicePreferenceStore(app).getSavedDevice())
        assertTrue(shadowOf(toy.gatt).isConnected)
    }

    @Test
    fun reconnectUsesTheSavedDevice() {
        val toy = SimulatedToy(app)
        val client = ToyBleClient(app, listener)
        assertEquals(ToyBleClient.ERROR_NO_SAVED_DEVICE, client.reconnectSavedDevice())
        DevicePreferenceStore(app).saveDevice(toy.address, "Saved")
        assertEquals(NO_ERROR, client.reconnectSavedDevice())
        toy.runPending()
        assertEquals("connected", client.snapshot.state)
        assertEquals("Saved", client.snapshot.deviceName)
    }

    @Test
    fun aLostLinkIsReconnectedAfterTheBackoffDelay() {
        val (toy, client) = connected()
        for ((status, message, delay) in listOf(
            Triple(19, R.string.disconnect_remote_terminated, 2_000L),
            Triple(8, R.string.disconnect_link_timeout, 5_000L)
        )) {
            toy.dropLink(status)
            assertEquals(app.getString(message), client.snapshot.message)
            idleFor(delay - 1)
            assertEquals("disconnected", client.snapshot.state)
            idleFor(1)
            toy.runPending()
            assertEquals("connected", client.snapshot.state)
        }
    }

    @Test
    fun disconnectClosesTheLinkWithoutReconnecting() {
        val (toy, client) = connected()
        assertEquals(NO_ERROR, client.disconnect())
        toy.runPending()
        assertEquals("disconnected", client.snapshot.state)
        assertTrue(shadowOf(toy.gatt).isClosed)
        val links = shadowOf(toy.device).bluetoothGatts.size
        idleFor(120_000)
        assertEquals(links, shadowOf(toy.device).bluetoothGatts.size)
        assertEquals("disconnected", client.snapshot.state)
    }

    @Test
    fun requestStateRebroadcastsTheCurrentState() {
        val (toy, client) = connected()
        snapshots.clear()
        assertEquals(NO_ERROR, client.requestState())
        toy.runPending()
        assertEquals(listOf(client.snapshot), snapshots)
        assertEquals("connected", snapshots.single().state)
    }

    @Test
    fun wifiProvisioningFollowsTheToysNotificationsToComplete() {
        val toy = SimulatedToy(app)
        val client = ToyBleClient(app, listener)
        assertEquals(ToyBleClient.ERROR_NOT_CONNECTED, client.provisionWifi("Home", "pw"))
        client.connect(toy.address, "Toy")
        toy.runPending()
        assertEquals(ToyBleClient.ERROR_INVALID_SSID, client.provisionWifi("", "pw"))
        assertEquals(NO_ERROR, client.provisionWifi("Home", "pw"))
        toy.runPending()
        assertTrue(toy.lastWritten.contains("\"ssid\":\"Home\""))
        assertEquals("waiting_wifi", client.snapshot.provisioningPhase)
        toy.notify("wifi-connected")
        toy.notify("{\"status\":\"cloud-registered\"}")
        assertEquals("waiting_bind", client.snapshot.provisioningPhase)
        toy.notify("bind-success")
        assertEquals("complete", client.snapshot.provisioningPhase)
    }

    @Test
    fun writeReachesTheToyAndReportsFailures() {
        val (toy, client) = connected()
        client.write(ByteBuffer.wrap(byteArrayOf(1, 2, 3)), data)
        toy.runPending()
        assertEquals("ok ", results.last())
        assertEquals("\u0001\u0002\u0003", toy.lastWritten)
        client.write(ByteBuffer.wrap(byteArrayOf(1)), data, "writeNoResponse")
        client.write(ByteBuffer.wrap(byteArrayOf(1)), data, "bogus")
        client.write(ByteBuffer.allocate(0), data)
        shadowOf(toy.gatt).setWriteCharacteristicResult(133)
        client.write(ByteBuffer.wrap(byteArrayOf(1)), data)
        toy.runPending()
        assertEquals(listOf("fail 17 -1", "fail 16 -1", "fail 11 -1", "fail 15 -1"), results.drop(1))
    }

    @Test
    fun writeBase64SendsTheDecodedBytes() {
        val (toy, client) = connected()
        assertEquals(ToyBleClient.ERROR_INVALID_VALUE, client.writeBase64("a*b="))
        assertEquals(NO_ERROR, client.writeBase64("aGVsbG8="))
        toy.runPending()
        assertEquals("hello", toy.lastWritten)
    }

    @Test
    fun readReturnsTheToysValue() {
        val (toy, client) = connected()
        @Suppress("DEPRECATION")
        toy.channel.value = "{\"battery\":87}".toByteArray()
        client.read(data)
        toy.runPending()
        assertEquals(listOf("ok {\"battery\":87}"), results)
    }

    @Test
    fun everyNotificationReachesTheValueListener() {
        val (toy, client) = connected()
        val values = mutableListOf<String>()
        client.setValueListener(object : ToyBleValueListener {
            override fun onValueChanged(value: ByteBuffer) { values += String(value.array()) }
        })
        toy.notify("{\"event\":\"button\"}")
        toy.notify("raw")
        assertEquals(listOf("{\"event\":\"button\"}", "raw"), values)
    }

    @Test
    fun closeFailsPendingRequestsAndStopsListening() {
        val toy = SimulatedToy(app)
        val client = ToyBleClient(app, listener)
        val receivers = shadowOf(app).registeredReceivers.size
        client.connect(toy.address, "Toy")
        toy.runPending()
        client.read(data)
        shadowOf(Looper.getMainLooper()).idle()
        client.close()
        toy.runPending()
        assertEquals(listOf("fail $ERROR_CLOSED -1"), results)
        assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
        assertEquals(ERROR_CLOSED, client.requestState())
    }

    @Test
    fun preferenceStoreSavesGetsAndClears() {
        val store = DevicePreferenceStore(app)
        store.saveDevice("A4:C1:38:00:00:09", " ")
        assertEquals(SavedBluetoothDevice("A4:C1:38:00:00:09", "潮玩设备"), store.getSavedDevice())
        store.clearSavedDevice()
        assertEquals(null, store.getSavedDevice())
    }
}
