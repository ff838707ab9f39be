/*
 * Picks growing reconnect delays from ReconnectPolicy, returning to the shortest delay after a
 * connection that stayed ready for 30 seconds before dropping.
 */
package com.elvofen.toys.bluetooth

internal class ReconnectBackoff {
    private var attempt = 0
    private var readySince: Long? = null

    fun onReady(nowMillis: Long) {
        readySince = nowMillis
    }

    fun nextDelay(nowMillis: Long): Long {
        // A connection ready at 0 and a call at 30000 reset the attempts, so this call returns
        // 2000; readySince is then cleared.
        if (readySince?.let { nowMillis - it >= STABLE_CONNECTION_MILLIS } == true) {
            attempt = 0
        }
        readySince = null
        val delay = ReconnectPolicy.delayForAttempt(attempt)
        // Capped at 4, the last index of the five delays.
        attempt = (attempt + 1).coerceAtMost(4)
        return delay
    }

    fun reset() {
        attempt = 0
        readySince = null
    }

    private companion object {
        const val STABLE_CONNECTION_MILLIS = 30_000L
    }
}
