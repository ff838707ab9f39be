/*
 * Immutable value for connection state, device identity and provisioning progress, all kept as
 * strings.
 */
package com.elvofen.toys.bluetooth

data class ToyBleSnapshot(
    val state: String,
    val deviceAddress: String,
    val deviceName: String,
    val message: String,
    val provisioningPhase: String,
    val provisioningMessage: String
)
