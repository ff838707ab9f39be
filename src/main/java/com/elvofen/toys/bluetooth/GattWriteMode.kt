/*
 * Write modes chosen by configuration string; fromConfig returns null for an unknown string.
 */
package com.elvofen.toys.bluetooth

enum class GattWriteMode(val configValue: String) {
    AUTO("auto"),
    WITH_RESPONSE("write"),
    WITHOUT_RESPONSE("writeNoResponse");

    companion object {
        fun fromConfig(value: String): GattWriteMode? = entries.firstOrNull { it.configValue == value }
    }
}
