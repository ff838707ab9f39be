/*
 * Checks a Base64 write value's length and alphabet, decodes it with the supplied decoder, and
 * returns null instead of throwing on any rejection.
 */
package com.elvofen.toys.bluetooth

import kotlin.text.Regex

object Base64WritePayload {
    private val standardBase64 = Regex("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")

    fun decode(value: String, decoder: (String) -> ByteArray): ByteArray? {
        if (value.length !in 4..684 || !standardBase64.matches(value)) return null
        val decoded = try {
            decoder(value)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // 684 unpadded characters decode to 513 bytes, so this check still applies.
        if (decoded.size !in 1..512) {
            decoded.fill(0)
            return null
        }
        return decoded
    }
}
