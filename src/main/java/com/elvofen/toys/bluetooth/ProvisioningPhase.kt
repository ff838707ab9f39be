/*
 * Steps of provisioning; isActive is true only for the four in-progress phases, not for IDLE,
 * COMPLETE or FAILED.
 */
package com.elvofen.toys.bluetooth

enum class ProvisioningPhase {
    IDLE,
    SENDING,
    WAITING_WIFI,
    WAITING_CLOUD,
    WAITING_BIND,
    COMPLETE,
    FAILED;

    val isActive: Boolean
        get() = when (this) {
            SENDING, WAITING_WIFI, WAITING_CLOUD, WAITING_BIND -> true
            IDLE, COMPLETE, FAILED -> false
        }
}
