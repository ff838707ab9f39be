/*
 * Maps a GATT disconnect status to a coarse reason; any status other than 19 or 8 becomes OTHER.
 */
package com.elvofen.toys.bluetooth

enum class GattDisconnectReason {
    REMOTE_TERMINATED,
    LINK_TIMEOUT,
    OTHER;

    companion object {
        fun fromStatus(status: Int): GattDisconnectReason = when (status) {
            19 -> REMOTE_TERMINATED
            8 -> LINK_TIMEOUT
            else -> OTHER
        }
    }
}
