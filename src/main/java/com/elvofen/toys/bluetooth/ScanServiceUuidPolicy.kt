/*
 * Turns configured service UUID strings into UUIDs for scan filtering, and checks whether
 * advertised UUIDs overlap an allowed list.
 */
package com.elvofen.toys.bluetooth

import java.util.UUID

internal object ScanServiceUuidPolicy {
    private const val MAX_SERVICE_UUIDS = 16
    private val shortUuid = Regex("""(?:0[xX])?([0-9a-fA-F]{4}|[0-9a-fA-F]{8})""")
    private val fullUuid = Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""")

    fun parseConfig(values: List<String?>?): List<UUID>? {
        // A null config means the default UUID alone; an empty list, more than 16 entries, or any
        // null or malformed entry gives null.
        if (values == null) return listOf(DEVICE_BROADCAST_UUID)
        if (values.size !in 1..MAX_SERVICE_UUIDS) return null
        // Duplicates are removed after parsing, so "180F" and "0x180f" count once.
        return values.map { value ->
            if (value == null) return null
            val shortMatch = shortUuid.matchEntire(value)
            // Short forms are placed into the Bluetooth base UUID: "0x180F" becomes
            // 0000180F-0000-1000-8000-00805f9b34fb.
            val full = shortMatch?.groupValues?.get(1)?.let {
                it.padStart(8, '0') + "-0000-1000-8000-00805f9b34fb"
            }
            if (full == null && !fullUuid.matches(value)) return null
            UUID.fromString(full ?: value)
        }.distinct()
    }

    /**
     * A null list of advertised UUIDs never matches.
     */
    fun matches(serviceUuids: List<UUID>?, allowedServiceUuids: List<UUID> = listOf(DEVICE_BROADCAST_UUID)): Boolean =
        serviceUuids?.any(allowedServiceUuids::contains) == true

    val DEVICE_BROADCAST_UUID: UUID = UUID.fromString("00009999-0000-1000-8000-00805f9b34fb")
}
