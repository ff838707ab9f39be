/*
 * Maps an attempt number to a delay: 2s, 5s, 10s, 30s, then 60s for every later attempt.
 */
package com.elvofen.toys.bluetooth

internal object ReconnectPolicy {
    private val delaysMillis = longArrayOf(2_000L, 5_000L, 10_000L, 30_000L, 60_000L)

    fun delayForAttempt(attempt: Int): Long =
        delaysMillis[attempt.coerceIn(0, delaysMillis.lastIndex)]
}
