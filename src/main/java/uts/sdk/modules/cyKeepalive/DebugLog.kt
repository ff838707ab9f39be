package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.console

private var debugLogEnabled: Boolean = false

fun setDebugLogEnabled(enabled: Boolean) {
    debugLogEnabled = enabled
}

fun isDebugLogEnabled(): Boolean = debugLogEnabled

/** Logs through console only while debug logging is enabled. */
fun debugLog(message: String) {
    if (debugLogEnabled) console.log(message)
}
