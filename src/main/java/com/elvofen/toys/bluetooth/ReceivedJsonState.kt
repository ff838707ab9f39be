/*
 * Possible outcomes for a decoded chunk, from a finished frame to a timed-out partial one.
 */
package com.elvofen.toys.bluetooth

internal enum class ReceivedJsonState {
    COMPLETE,
    WAITING,
    NOT_JSON,
    INVALID,
    TOO_LARGE,
    EXPIRED,
}
