/*
 * Rebuilds protocol events from notification chunks. A chunk that parses on its own returns at
 * once. Other chunks are buffered until they form a closed JSON object or a raw event. A chunk
 * starting with "{" restarts the buffer.
 */
package com.elvofen.toys.bluetooth

import kotlin.text.Charsets

class NotificationEventDecoder {
    private var pending = ByteArray(0)

    fun append(value: ByteArray): ToyProtocol.Event? {
        if (value.isEmpty()) return null
        ToyProtocol.parseEvent(value)?.let { event ->
            pending = ByteArray(0)
            return event
        }
        val startsJson = value.toString(Charsets.UTF_8).trimStart().startsWith("{")
        if (startsJson) pending = ByteArray(0)
        // For example, 400 buffered bytes plus a 200-byte chunk exceed 512, so both are discarded.
        if (pending.size + value.size > MAX_CALLBACK_BYTES) {
            pending = ByteArray(0)
            return null
        }
        pending += value
        val text = pending.toString(Charsets.UTF_8).trim()
        if (text.startsWith("{")) {
            if (!text.endsWith("}")) return null
            pending = ByteArray(0)
            return ToyProtocol.parseEvent(text.toByteArray(Charsets.UTF_8))
        }
        ToyProtocol.rawEvent(text)?.let { event ->
            pending = ByteArray(0)
            return event
        }
        // Text that can no longer grow into a raw event is dropped.
        if (!ToyProtocol.couldBeRawEventPrefix(text)) pending = ByteArray(0)
        return null
    }

    fun reset() {
        pending = ByteArray(0)
    }

    private companion object { const val MAX_CALLBACK_BYTES = 512 }
}
