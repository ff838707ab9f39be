/*
 * Callback contract that receives each changed value as a ByteBuffer.
 */
package com.elvofen.toys.bluetooth

import java.nio.ByteBuffer

interface ToyBleValueListener {
    fun onValueChanged(value: ByteBuffer)
}
