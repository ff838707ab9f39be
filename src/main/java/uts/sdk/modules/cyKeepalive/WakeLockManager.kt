package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings

/**
 * The wake lock, the Wi-Fi lock and the battery optimisation screens.
 */
class WakeLockManager(private val context: Context) {
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var type: Number = PowerManager.PARTIAL_WAKE_LOCK
    private var tag: String = "cy-Keepalive:WakeLock"
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /** Used by the next acquire. */
    fun setConfig(type: Number, tag: String) {
        this.type = type
        this.tag = tag
    }

    /**
     * Replaces any held wake lock with a new one; it times out after [timeout] ms when that is
     * above 0.
     */
    fun acquire(timeout: Number) {
        release()
        val lock = powerManager.newWakeLock(type.toInt(), tag)
        if (timeout.toLong() > 0) lock.acquire(timeout.toLong()) else lock.acquire()
        wakeLock = lock
    }

    fun release() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    fun cleanup() {
        release()
        releaseWifi()
    }

    fun acquireWifi() {
        if (wifiLock?.isHeld == true) return
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag).also { it.acquire() }
    }

    fun releaseWifi() {
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
    }

    fun isIgnoringBatteryOptimizations(): Boolean =
        powerManager.isIgnoringBatteryOptimizations(context.packageName)

    /** Asks the user to exempt this package from battery optimisation. */
    fun requestIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openBatteryOptimizationSettings() {
        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
