/*
 * Receives a data result: bytes on success, or an error code with a GATT status.
 */
package com.elvofen.toys.bluetooth

import java.nio.ByteBuffer

interface ToyBleDataCallback {
    fun onSuccess(value: ByteBuffer)

    fun onFailure(code: Int, gattStatus: Int)
}
