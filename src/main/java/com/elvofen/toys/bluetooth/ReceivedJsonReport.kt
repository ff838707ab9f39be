/*
 * One append outcome: state, bytes involved, and optional redacted JSON text.
 */
package com.elvofen.toys.bluetooth

internal data class ReceivedJsonReport(
    val state: ReceivedJsonState,
    val byteCount: Int,
    val json: String? = null,
    val prefixBytes: Int = 0,
)
