package com.elvofen.toys.bluetooth.example

import com.elvofen.toys.bluetooth.ToyBleClient
import com.elvofen.toys.bluetooth.ToyBleDataCallback
import com.elvofen.toys.bluetooth.ToyBleListener
import com.elvofen.toys.bluetooth.ToyBleSnapshot
import com.elvofen.toys.bluetooth.ToyBleValueListener
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Uses ToyBleClient as an app would, with SimulatedToy answering as the toy. */
@RunWith(RobolectricTestRunner::class)
class ToyBleExample {
    private fun text(buffer: ByteBuffer) = String(ByteArray(buffer.remaining()).also { buffer.get(it) })

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val toy = SimulatedToy(app)
        val client = ToyBleClient(app, object : ToyBleListener {
            override fun onDeviceFound(address: String, name: String?, rssi: Int) =
                println("found: $name $address rssi $rssi")

            override fun onScanStateChanged(scanning: Boolean, errorCode: Int) =
                println("scanning: $scanning (code $errorCode)")

            override fun onConnectionStateChanged(snapshot: ToyBleSnapshot) =
                println("state: ${snapshot.state} ${snapshot.deviceName} ${snapshot.message}, " +
                    "provisioning ${snapshot.provisioningPhase} ${snapshot.provisioningMessage}")
        })
        val printer = object : ToyBleDataCallback {
            override fun onSuccess(value: ByteBuffer) = println("data ok: ${text(value)}")
            override fun onFailure(code: Int, gattStatus: Int) = println("data failed: $code, gatt $gattStatus")
        }
        client.setValueListener(object : ToyBleValueListener {
            override fun onValueChanged(value: ByteBuffer) = println("notification: ${text(value)}")
        })

        toy.advertise("BLEToy-01")
        client.startScan(5_000)
        toy.runPending()
        client.stopScan()
        toy.runPending()

        client.connect(toy.address, "BLEToy-01")
        toy.runPending()

        client.provisionWifi("HomeWifi", "secret-pass")
        toy.runPending()
        println("toy received: ${toy.lastWritten}")
        toy.notify("wifi-connected")
        toy.notify("{\"type\":\"cloud-registered\"}")
        toy.notify("bind-success")

        client.write(ByteBuffer.wrap("{\"cmd\":\"dance\"}".toByteArray()), printer)
        toy.runPending()
        println("toy received: ${toy.lastWritten}")
        @Suppress("DEPRECATION")
        toy.channel.value = "{\"battery\":87}".toByteArray()
        client.read(printer)
        toy.runPending()
        toy.notify("{\"event\":\"button\",\"count\":1}")

        client.disconnect()
        toy.runPending()
        client.close()
    }
}
