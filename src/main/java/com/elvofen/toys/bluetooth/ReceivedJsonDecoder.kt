/*
 * Reassembles JSON objects or arrays from byte chunks that may split or join frames, and returns
 * status reports for each chunk. append walks the bytes one at a time, tracking bracket nesting
 * plus string and escape state, so brackets inside quoted text do not count. When the outermost
 * bracket closes, decodeFrame decodes the buffered bytes as strict UTF-8, parses them, and passes
 * the result through redact to mask sensitive keys. The buffer and parser state carry over between
 * calls until clear resets them after each finished, failed or expired frame.
 */
package com.elvofen.toys.bluetooth

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class ReceivedJsonDecoder {
    /**
     * Holds the current frame; only the first size bytes are meaningful.
     */
    private val buffer = ByteArray(MAX_FRAME_BYTES)
    private var size = 0
    /**
     * Count of leading binary bytes skipped before the current frame began; reported with WAITING
     * and COMPLETE.
     */
    private var prefixBytes = 0
    /**
     * Stack of the char codes of open brackets; it is empty only while no frame is in progress.
     */
    private val brackets = ArrayDeque<Int>()
    private var inString = false
    private var escaped = false
    /**
     * Time the first byte of the current frame was stored; used for the timeout check.
     */
    private var startedAt = 0L

    /**
     * May return several reports in order: an EXPIRED one for a stale frame, then one COMPLETE per
     * frame finished in this chunk, then a final outcome or WAITING.
     */
    fun append(value: ByteArray, nowMillis: Long): List<ReceivedJsonReport> {
        val reports = mutableListOf<ReceivedJsonReport>()
        // Runs before the empty-chunk return, so even an empty chunk expires a stale frame; e.g. a
        // start at 1000 and a call at 6000 gives 5000 ≥ 5000, so the frame expires.
        if (size > 0 && nowMillis - startedAt >= FRAME_TIMEOUT_MILLIS) {
            reports += ReceivedJsonReport(ReceivedJsonState.EXPIRED, byteCount = size)
            clear()
        }
        if (value.isEmpty()) return reports

        // Leading content is only checked at the start of a new frame; a chunk continuing a frame
        // is scanned from index 0.
        val startIndex = if (size == 0) {
            firstNonWhitespace(value, 0).let { start ->
                val first = value.getOrNull(start)?.toInt()?.and(0xFF) ?: return reports
                if (first == '{'.code || first == '['.code) {
                    start
                } else {
                    // Both searches cover the whole chunk, so prefixLength is the index of the
                    // earliest opening bracket.
                    val objectStart = value.indexOfFirst { it == '{'.code.toByte() }
                    val arrayStart = value.indexOfFirst { it == '['.code.toByte() }
                    val prefixLength = listOf(objectStart, arrayStart).filter { it >= 0 }.minOrNull() ?: -1
                    // A short prefix is only skipped when it holds binary (non-printable) bytes.
                    val significantPrefix =
                        prefixLength in 1..MAX_PREFIX_BYTES && hasNonTextByte(value, prefixLength)
                    // Bytes 0x01 0x02 '{' give prefixLength 2 with 0x01 non-text, so the scan
                    // starts at index 2; "ab{" is all printable and is reported as NOT_JSON.
                    if (!significantPrefix) {
                        reports += ReceivedJsonReport(
                            ReceivedJsonState.NOT_JSON,
                            byteCount = value.size,
                        )
                        return reports
                    }
                    prefixBytes = prefixLength
                    prefixLength
                }
            }
        } else {
            0
        }
        // Bytes after a completed frame in the same chunk keep being scanned as the start of a new
        // frame.
        for (index in startIndex until value.size) {
            val byte = value[index]
            val unsigned = byte.toInt() and 0xFF
            // Whitespace between frames is dropped without being buffered.
            if (size == 0 && isWhitespace(unsigned)) continue
            // Trailing text after a completed frame rejects the rest of the chunk; byteCount is
            // the whole chunk size, and any earlier COMPLETE reports stay in the list.
            if (size == 0 && unsigned != '{'.code && unsigned != '['.code) {
                reports += ReceivedJsonReport(
                    ReceivedJsonState.NOT_JSON,
                    byteCount = value.size,
                )
                return reports
            }
            if (size == 0) startedAt = nowMillis
            // Checked before storing, so byteCount counts the byte that did not fit: 8193 for the
            // 8192-byte buffer.
            if (size >= buffer.size) {
                val byteCount = size + 1
                reports += ReceivedJsonReport(ReceivedJsonState.TOO_LARGE, byteCount = byteCount)
                clear()
                return reports
            }
            buffer[size++] = byte

            // Inside a string only a backslash or a closing quote changes state; escaped swallows
            // exactly one byte, so \" does not end the string.
            if (inString) {
                when {
                    escaped -> escaped = false
                    unsigned == '\\'.code -> escaped = true
                    unsigned == '"'.code -> inString = false
                }
                continue
            }

            when (unsigned) {
                '"'.code -> inString = true
                '{'.code, '['.code -> {
                    // With 32 brackets already open, a 33rd opening bracket makes the frame
                    // TOO_LARGE.
                    if (brackets.size >= MAX_DEPTH) {
                        reports += ReceivedJsonReport(
                            ReceivedJsonState.TOO_LARGE,
                            byteCount = size,
                        )
                        clear()
                        return reports
                    }
                    brackets.addLast(unsigned)
                }
                '}'.code, ']'.code -> {
                    val opening = if (unsigned == '}'.code) '{'.code else '['.code
                    // A closer that does not match the top of the stack, as in "[}", makes the
                    // frame INVALID.
                    if (brackets.pollLast() != opening) {
                        reports += ReceivedJsonReport(ReceivedJsonState.INVALID, byteCount = size)
                        clear()
                        return reports
                    }
                    // The outermost bracket has closed, so the frame is decoded and the state
                    // cleared; the next byte starts a new frame.
                    if (brackets.isEmpty()) {
                        reports += decodeFrame()
                        clear()
                    }
                }
            }
        }

        // A frame still open at the end of the chunk produces one WAITING report per call.
        if (size > 0) {
            reports += ReceivedJsonReport(
                ReceivedJsonState.WAITING,
                byteCount = size,
                prefixBytes = prefixBytes,
            )
        }
        return reports
    }

    /**
     * Returns -1 when the range is empty or holds only whitespace.
     */
    private fun firstNonWhitespace(values: ByteArray, startIndex: Int): Int {
        for (index in startIndex until values.size) {
            if (!isWhitespace(values[index].toInt() and 0xFF)) return index
        }
        return -1
    }

    /**
     * Only printable ASCII 0x20–0x7E plus tab, LF and CR count as text; any other byte, including
     * 0x7F and above, marks the prefix as binary.
     */
    private fun hasNonTextByte(values: ByteArray, end: Int): Boolean {
        for (i in 0 until end) {
            val value = values[i].toInt() and 0xFF
            val allowed = (value >= 0x20 || isWhitespace(value)) && value <= 0x7E
            if (!allowed) return true
        }
        return false
    }

    /**
     * The strict decoder throws on malformed UTF-8 instead of substituting characters, and that is
     * reported as INVALID.
     */
    private fun decodeFrame(): ReceivedJsonReport {
        val byteCount = size
        return try {
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buffer, 0, size))
                .toString()
            val value = JSONTokener(text).nextValue()
            // The scanner only proves the brackets balance, so the parsed value's type is checked
            // here.
            if (value !is JSONObject && value !is JSONArray) {
                return ReceivedJsonReport(ReceivedJsonState.INVALID, byteCount)
            }
            ReceivedJsonReport(
                ReceivedJsonState.COMPLETE,
                byteCount = byteCount,
                json = redact(value).toString().takeIf { it.length <= MAX_LOG_CHARACTERS },
                prefixBytes = prefixBytes,
            )
        } catch (_: JSONException) {
            ReceivedJsonReport(ReceivedJsonState.INVALID, byteCount)
        } catch (_: CharacterCodingException) {
            ReceivedJsonReport(ReceivedJsonState.INVALID, byteCount)
        }
    }

    /**
     * Builds new JSON containers rather than editing the parsed value; anything at depth 32 or
     * more is replaced by the marker as a whole.
     */
    private fun redact(value: Any?, depth: Int = 0): Any? {
        if (depth >= MAX_DEPTH) return REDACTED
        return when (value) {
            is JSONObject -> JSONObject().also { result ->
                value.keys().forEach { key ->
                    result.put(
                        key,
                        if (isSensitive(key)) REDACTED else redact(value.get(key), depth + 1),
                    )
                }
            }
            is JSONArray -> JSONArray().also { result ->
                for (index in 0 until value.length()) result.put(redact(value.get(index), depth + 1))
            }
            is String -> {
                // Strings that look like embedded JSON are parsed and redacted as well.
                val trimmed = value.trimStart()
                // A string starting with a bracket is parsed, redacted and stored back as text; if
                // it is not a valid object or array, the whole string is masked.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    try {
                        val nested = JSONTokener(value).nextValue()
                        if (nested is JSONObject || nested is JSONArray) {
                            redact(nested, depth + 1).toString()
                        } else REDACTED
                    } catch (_: JSONException) {
                        REDACTED
                    }
                } else value
            }
            else -> value
        }
    }

    /**
     * Keys are lowercased with non-alphanumerics removed: "API-Key" becomes "apikey" and matches a
     * part, while "spinSpeed" becomes "spinspeed" and is not masked by the exact key "pin".
     */
    private fun isSensitive(key: String): Boolean {
        val normalized = key.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        return SENSITIVE_PARTS.any(normalized::contains) || normalized in SENSITIVE_KEYS
    }

    /**
     * The four JSON whitespace bytes: space, tab, LF and CR.
     */
    private fun isWhitespace(value: Int): Boolean =
        value == 0x20 || value == 0x09 || value == 0x0A || value == 0x0D

    /**
     * Zeroes the used bytes so no earlier frame data stays in the buffer, then resets all parser
     * state.
     */
    private fun clear() {
        buffer.fill(0, 0, size)
        size = 0
        prefixBytes = 0
        brackets.clear()
        inString = false
        escaped = false
        startedAt = 0L
    }

    /**
     * MAX_DEPTH limits both bracket nesting during scanning and recursion in redact.
     */
    private companion object {
        const val MAX_FRAME_BYTES = 8 * 1024
        const val FRAME_TIMEOUT_MILLIS = 5_000L
        const val MAX_LOG_CHARACTERS = 3_000
        const val MAX_DEPTH = 32
        const val MAX_PREFIX_BYTES = 32
        const val REDACTED = "[REDACTED]"

        /**
         * Masked when found anywhere in a normalized key.
         */
        private val SENSITIVE_PARTS = listOf(
            "password",
            "passwd",
            "token",
            "secret",
            "authorization",
            "credential",
            "apikey",
            "accesskey",
            "privatekey",
        )

        /**
         * Masked only when the normalized key matches one of these exactly.
         */
        private val SENSITIVE_KEYS = setOf(
            "pwd",
            "psk",
            "passphrase",
            "pin",
            "otp",
            "ssid",
            "bssid",
            "mac",
            "macaddress",
            "address",
            "deviceaddress",
            "latitude",
            "longitude",
            "lat",
            "lng",
            "location",
            "sign",
            "signature",
            "productkey",
            "clientid",
            "requestid",
            "devicename",
            "deviceid",
            "serialnumber",
            "deviceserialnumber",
            "trendytoynickname",
            "nickname",
            "devicedesc",
            "userid",
            "uid",
            "username",
            "email",
            "phone",
            "sessionid",
            "cookie",
        )
    }
}
