package com.elvofen.toys.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import com.elvofen.toys.bluetooth.ReceivedJsonState.COMPLETE
import com.elvofen.toys.bluetooth.ReceivedJsonState.EXPIRED
import com.elvofen.toys.bluetooth.ReceivedJsonState.INVALID
import com.elvofen.toys.bluetooth.ReceivedJsonState.NOT_JSON
import com.elvofen.toys.bluetooth.ReceivedJsonState.TOO_LARGE
import com.elvofen.toys.bluetooth.ReceivedJsonState.WAITING
import com.elvofen.toys.bluetooth.ToyProtocol.Event.BOUND
import com.elvofen.toys.bluetooth.ToyProtocol.Event.CLOUD_REGISTERED
import com.elvofen.toys.bluetooth.ToyProtocol.Event.WIFI_CONNECTED
import com.elvofen.toys.bluetooth.example.SimulatedToy
import java.time.Duration
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the Bluetooth client rests on. */
@RunWith(RobolectricTestRunner::class)
class ToyBleRulesTest {
    private fun bytes(text: String) = text.toByteArray()

    @Test
    fun receivedJsonDecoderReassemblesRedactsAndRejectsFrames() {
        val decoder = ReceivedJsonDecoder()
        assertEquals(WAITING, decoder.append(bytes("{\"password\":\"x\","), 0).single().state)
        val frame = decoder.append(bytes("\"spinner\":\"{\\\"pin\\\":1}\",\"n\":[1]}"), 100).single()
        assertEquals(COMPLETE, frame.state)
        assertEquals("{\"password\":\"[REDACTED]\",\"spinner\":\"{\\\"pin\\\":\\\"[REDACTED]\\\"}\",\"n\":[1]}", frame.json)
        assertEquals(listOf(COMPLETE, COMPLETE), decoder.append(bytes("{} []"), 0).map { it.state })
        assertEquals(3, decoder.append(byteArrayOf(1, 2, 3) + bytes("{}"), 0).single().prefixBytes)
        assertEquals(NOT_JSON, decoder.append(bytes("ok {}"), 0).single().state)
        assertEquals(INVALID, decoder.append(bytes("{]"), 0).single().state)
        decoder.append(bytes("{"), 0)
        assertEquals(listOf(EXPIRED, COMPLETE), decoder.append(bytes("{}"), 5_000).map { it.state })
        assertEquals(TOO_LARGE, decoder.append(bytes("[".repeat(33)), 0).single().state)
        assertEquals(TOO_LARGE, decoder.append(bytes("[\"" + "a".repeat(8_200)), 0).single().state)
    }

    @Test
    fun notificationDecoderJoinsSplitMessagesAndDropsNoise() {
        val decoder = NotificationEventDecoder()
        assertNull(decoder.append(bytes("{\"type\":\"wifi-")))
        assertEquals(WIFI_CONNECTED, decoder.append(bytes("connected\"}")))
        assertNull(decoder.append(bytes("xyz")))
        assertNull(decoder.append(bytes("bind-")))
        assertEquals(BOUND, decoder.append(bytes("success")))
    }

    @Test
    fun provisioningSessionComputesThePhaseFromAllEvents() {
        val session = ProvisioningSession()
        assertTrue(session.start())
        assertFalse(session.start())
        session.onEvent(BOUND)
        assertEquals(ProvisioningPhase.SENDING, session.phase)
        session.onWriteComplete()
        assertEquals(ProvisioningPhase.WAITING_WIFI, session.phase)
        session.onEvent(WIFI_CONNECTED)
        assertEquals(ProvisioningPhase.WAITING_CLOUD, session.phase)
        session.onEvent(CLOUD_REGISTERED)
        assertEquals(ProvisioningPhase.COMPLETE, session.phase)
        session.fail()
        assertEquals(ProvisioningPhase.COMPLETE, session.phase)
        session.start()
        session.fail()
        assertEquals(ProvisioningPhase.FAILED, session.phase)
    }

    @Test
    fun base64PayloadAcceptsOnlyStandardBase64OfOneTo512Bytes() {
        val decode = { value: String -> Base64WritePayload.decode(value) { Base64.getDecoder().decode(it) } }
        assertArrayEquals(bytes("hi!"), decode("aGkh"))
        assertNull(decode("aGk"))
        assertNull(decode("aG-h"))
        assertNull(decode("A".repeat(684)))
        assertEquals(510, decode("A".repeat(680))?.size)
    }

    @Test
    fun scanUuidConfigExpandsShortFormsAndRejectsBadLists() {
        val battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        assertEquals(listOf(ScanServiceUuidPolicy.DEVICE_BROADCAST_UUID), ScanServiceUuidPolicy.parseConfig(null))
        assertEquals(listOf(battery), ScanServiceUuidPolicy.parseConfig(listOf("0x180F", "0000180f", battery.toString())))
        assertNull(ScanServiceUuidPolicy.parseConfig(emptyList()))
        assertNull(ScanServiceUuidPolicy.parseConfig(List(17) { "180F" }))
        assertNull(ScanServiceUuidPolicy.parseConfig(listOf("180F", null)))
        assertNull(ScanServiceUuidPolicy.parseConfig(listOf("180")))
        assertTrue(ScanServiceUuidPolicy.matches(listOf(battery), listOf(battery)))
        assertFalse(ScanServiceUuidPolicy.matches(null))
    }

    @Test
    fun reconnectBackoffGrowsAndRestartsAfterAStableLink() {
        val backoff = ReconnectBackoff()
        assertEquals(listOf(2_000L, 5_000L, 10_000L, 30_000L, 60_000L, 60_000L), List(6) { backoff.nextDelay(0) })
        backoff.onReady(0)
        assertEquals(60_000L, backoff.nextDelay(29_999))
        backoff.onReady(0)
        assertEquals(2_000L, backoff.nextDelay(30_000))
        backoff.reset()
        assertEquals(2_000L, backoff.nextDelay(0))
    }

    @Test
    fun writePolicyPicksTheWriteTypeTheCharacteristicSupports() {
        val both = PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE
        assertEquals(WRITE_TYPE_DEFAULT, GattWritePolicy.resolve(both, GattWriteMode.AUTO))
        assertEquals(WRITE_TYPE_NO_RESPONSE, GattWritePolicy.resolve(PROPERTY_WRITE_NO_RESPONSE, GattWriteMode.AUTO))
        assertNull(GattWritePolicy.resolve(PROPERTY_READ, GattWriteMode.AUTO))
        assertNull(GattWritePolicy.resolve(PROPERTY_WRITE_NO_RESPONSE, GattWriteMode.WITH_RESPONSE))
        assertEquals(WRITE_TYPE_NO_RESPONSE, GattWritePolicy.resolve(both, GattWriteMode.WITHOUT_RESPONSE))
        assertNull(GattWriteMode.fromConfig("Write"))
    }

    @Test
    fun protocolBuildsTheWifiPacketAndMapsToyEvents() {
        val packet = JSONObject(String(ToyProtocol.wifiPacket("家", "")))
        assertEquals("wifi", packet.getString("type"))
        assertEquals("家", packet.getJSONObject("data").getString("ssid"))
        assertEquals("", packet.getJSONObject("data").getString("password"))
        assertThrows(IllegalArgumentException::class.java) { ToyProtocol.wifiPacket("", "pw") }
        assertEquals(BOUND, ToyProtocol.parseEvent(bytes("{\"type\":\"\",\"status\":\"bind-success\"}")))
        assertEquals(WIFI_CONNECTED, ToyProtocol.parseEvent(bytes("wifi-connected\n")))
        assertNull(ToyProtocol.parseEvent(bytes("Bind-Success")))
        assertNull(ToyProtocol.parseEvent(bytes("wifi-connected" + " ".repeat(499))))
        assertEquals(listOf(0, 20, 512), listOf(2, 23, 600).map(ToyProtocol::maxPayloadBytes))
    }

    @Test
    fun gattClientErrorCodes() {
        val app = RuntimeEnvironment.getApplication()
        val toy = SimulatedToy(app)
        lateinit var client: ToyGattClient
        val codes = mutableListOf<Int>()
        val failures = mutableListOf<Int>()
        // Writes are never answered, so the first one stays pending.
        val callback = object : BluetoothGattCallback() {
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                client.onDescriptorWrite(descriptor, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = client.onMtuChanged(mtu, status)
        }
        val handler = Handler(Looper.getMainLooper())
        ToyGattClient(SimulatedToy(app, "A4:C1:38:00:00:03").device.connectGatt(app, false, callback), handler,
            {}, { failures += it }, { _, _ -> }).initialize()
        val gatt = toy.device.connectGatt(app, false, callback)
        gatt.discoverServices()
        client = ToyGattClient(gatt, handler, {}, { failures += it }, { _, _ -> })
        val record = { code: Int, _: ByteArray, _: Int -> codes += code }
        client.write(byteArrayOf(1), record)
        client.initialize()
        client.write(ByteArray(513), record)
        client.write(byteArrayOf(1), record, GattWriteMode.WITHOUT_RESPONSE)
        client.write(byteArrayOf(1), record)
        client.read(record)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(7, 11, 17, 13, 14), codes)
        assertEquals(listOf(R.string.protocol_channel_missing, R.string.provision_reconnect), failures)
    }
}
