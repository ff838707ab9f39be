/*
 * Builds Android BLE scan filters with one filter per service UUID, and checks whether a scan
 * result's advertised UUIDs pass ScanServiceUuidPolicy; both default to its single broadcast UUID.
 */
package com.elvofen.toys.bluetooth

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import java.util.UUID

object ToyBleScanFilter {
    fun createFilters(
        serviceUuids: List<UUID> = listOf(ScanServiceUuidPolicy.DEVICE_BROADCAST_UUID)
    ): List<ScanFilter> {
        // An empty list is rejected instead of yielding no filters, so two UUIDs give exactly two
        // filters.
        if (serviceUuids.isEmpty()) {
            throw IllegalArgumentException("Service UUID filters must not be empty")
        }
        return serviceUuids.map { serviceUuid ->
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(serviceUuid))
                .build()
        }
    }

    fun matches(
        serviceUuids: List<ParcelUuid>?,
        allowedServiceUuids: List<UUID> = listOf(ScanServiceUuidPolicy.DEVICE_BROADCAST_UUID)
    ): Boolean {
        // Unwraps each ParcelUuid to a plain UUID, while a null list stays null for the policy.
        return ScanServiceUuidPolicy.matches(serviceUuids?.map { it.uuid }, allowedServiceUuids)
    }
}
