/*
 * Decides which GATT traffic belongs to the toy protocol: every service except generic access and
 * generic attribute, and every notifying characteristic except service-changed.
 */
package com.elvofen.toys.bluetooth

import java.util.UUID

object GattChannelPolicy {
    private val GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb")
    private val GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb")
    private val SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb")

    fun isProtocolService(uuid: UUID): Boolean =
        uuid != GENERIC_ACCESS_SERVICE && uuid != GENERIC_ATTRIBUTE_SERVICE

    fun isProtocolNotification(uuid: UUID): Boolean =
        uuid != SERVICE_CHANGED_CHARACTERISTIC
}
