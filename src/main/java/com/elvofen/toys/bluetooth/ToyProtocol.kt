/*
 * Encodes Wi-Fi provisioning credentials as one single-frame JSON packet and decodes device
 * replies into provisioning events, with no Bluetooth state involved. A reply is matched against
 * one alias table, either as the whole trimmed string or through the first non-blank string among
 * the type, status and event fields of a JSON object. The same table also backs the raw lookup and
 * the prefix check.
 */
package com.elvofen.toys.bluetooth

import org.json.JSONException
import org.json.JSONObject

/**
 * BLEToy 自定义协议编解码。所有函数均为纯函数，便于脱离蓝牙栈单测。
 *
 * 规范：
 * - 协议帧：JSON；wifi 包 {ver,type,seq,total,data}；seq/total 为包序号。
 * - 蓝牙返回 JSON（取 type/status/event 字段）或原始回调字符串，按别名映射，其余丢弃。
 */
object ToyProtocol {

    /** 入网流程事件。 */
    enum class Event {
        WIFI_CONNECTED,
        CLOUD_REGISTERED,
        BOUND,
    }

    // 原始回执别名 → 事件。
    private val callbackAliases = mapOf(
        "wifi-connect-success" to Event.WIFI_CONNECTED,
        "wifi-connected" to Event.WIFI_CONNECTED,
        "cloud-register-success" to Event.CLOUD_REGISTERED,
        "cloud-registered" to Event.CLOUD_REGISTERED,
        "bind-success" to Event.BOUND,
        "bind-successful" to Event.BOUND,
        "bind-complete" to Event.BOUND,
    )

    /** 构造 WiFi 配网协议字节；ssid 不能为空。 */
    fun wifiPacket(ssid: String, password: String): ByteArray {
        // Throws IllegalArgumentException on an empty ssid; an empty password is accepted and sent
        // as is.
        require(ssid.isNotEmpty())
        val packet = JSONObject()
            .put("ver", "1.0")
            .put("type", "wifi")
            .put("seq", 0)   // 规范常量：单包
            .put("total", 1) // 规范常量：单包
            .put("data", JSONObject().put("ssid", ssid).put("password", password))
        // Kotlin's toByteArray encodes as UTF-8.
        return packet.toString().toByteArray()
    }

    /** 从蓝牙返回字节解析入网事件；未识别/格式错误返回 null。 */
    fun parseEvent(value: ByteArray): Event? {
        // 超过 512 字节直接丢弃，不做解码。
        if (value.size > 512) return null
        // Trimming lets padded replies match, e.g. " bind-success\n" becomes "bind-success", which
        // maps to BOUND.
        val text = String(value).trim()
        // Text starting with "{" must parse as JSON: if it does not, key is null and the result is
        // null, with no fallback to the raw text. Non-string or blank fields are skipped, e.g.
        // {"type":"","event":"bind-complete"} yields "bind-complete", which maps to BOUND.
        val key = if (text.startsWith("{")) {
            try {
                JSONObject(text)
            } catch (e: JSONException) {
                null
            }?.let { obj ->
                listOf("type", "status", "event").firstNotNullOfOrNull { field ->
                    (obj.opt(field) as? String)?.takeIf { it.isNotBlank() }
                }
            }
        } else text
        // Lookup is exact and case-sensitive, so any key outside the alias table gives null.
        return key?.let { callbackAliases[it] }
    }

    /**
     * 原始回执解析 (rawEvent)：不回退 JSON，只看整个字符串是否为已记录的原始回执别名。
     * 内部依赖 callbackAliases，保留为单一事实源。
     */
    internal fun rawEvent(value: String): Event? = callbackAliases[value]

    /** 字符串是否可能是某个已记录别名的前缀（用于在前缀长到匹配不了时早停）。 */
    internal fun couldBeRawEventPrefix(value: String): Boolean =
        callbackAliases.keys.any { it.startsWith(value) }

    /**
     * 单次 ATT 写最大 payload = min(512, mtu - 3)；负值钳到 0，超大 MTU 钳到 512。
     */
    fun maxPayloadBytes(mtu: Int): Int =
        (mtu - 3).coerceIn(0, 512)
}
