package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * What the uni-app runtime calls on the plug-in; KeepLiveImpl implements it.
 */
interface KeepLiveInterface {
    fun setTitle(title: String)
    fun setContent(content: String)
    fun setSmallIcon(iconName: String)
    fun setLargeIcon(iconName: String)
    fun setChannelId(channelId: String)
    fun setChannelName(channelName: String)
    fun setChannelImportance(importance: Number)
    fun setLockscreenVisibility(visibility: Number)
    fun enableVibration(enable: Boolean)
    fun setNotifaicationSoundEnable(enable: Boolean)
    fun setNotifationId(id: Number)
    fun setNotifationMsgGroup(group: String)
    fun setNotifationExterData(data: String)
    fun setAutoCancel(autoCancel: Boolean)
    fun updateNotification()
    fun cancelNotifation(id: Number)
    fun cancelGroupNotifaon(group: String)
    fun register()
    fun unregister()
    fun restart()
    fun isRunning(): Boolean
    fun checkAppNotification(): Boolean
    fun goNotificationSetting()
    fun onOpenNotificationSetting(callback: (result: Boolean) -> Unit)
    fun setWakeLock(type: Number, tag: String)
    fun acquire(timeout: Number)
    fun releaseAcquire()
    fun isIgnoringBatteryOptimizations(): Boolean
    fun requestIgnoreBatteryOptimizations()
    fun setBackgroundMusicEnabled(enabled: Boolean)
    fun setMusicVol(vol: Number)
    fun setMusicId(musicId: String)
    fun onAddBackgroundCallback(callback: (isBackground: Boolean) -> Unit)
    fun onAddScreenListenerCallback(callback: (isScreenOn: Boolean) -> Unit)
    fun onAddNotificationClickListener(callback: (params: String) -> Unit)
    fun setAutoStartEnable(enable: Boolean)
    fun doStartApplicationWithPackageName(packageName: String)
    fun hideRecentTask(hide: Boolean)
    fun goAndroidSystemAppSetting()
    fun setCrashRestartUIEnabled(enabled: Boolean)
    fun wifilock()
    fun wifiunlock()
    fun toBackground()
    fun getLiveTime(): Number
    fun onStartCSystemTimer(intervalSeconds: Number, callback: () -> Unit)
    fun cancelCSystemTimer()
    fun clearAllCTimer()
    fun startAleraTask(startTime: Number, interval: Number, callback: () -> Unit)
    fun cancleAleraTask()
    fun checkPermission(permission: String): PermissionStatus
    fun requestPermission(permission: String, callback: ((granted: Boolean) -> Unit)?)
    fun hasPermissions(permissions: UTSArray<String>): UTSJSONObject
    fun requestPermissions(permissions: UTSArray<String>, callback: ((result: PermissionRequestResult) -> Unit)?)
    fun openPermissionSettings()
    fun openBatteryOptimizationSettings()
    fun openAppSettings()
    fun openLocationSettings()
    fun setLocationConfig(config: LocationConfig)
    fun startLocationUpdates(callback: (location: LocationInfo) -> Unit, errorCallback: ((error: String) -> Unit)?)
    fun stopLocationUpdates()
    fun getLastKnownLocation(): LocationInfo?
    fun isLocationEnabled(): Boolean
    fun requestLocationPermission()
    fun onNetworkStatusChange(callback: (isConnected: Boolean) -> Unit)
    fun setDebugLogEnabled(enabled: Boolean)
    fun isDebugLogEnabled(): Boolean
    fun setLocationPollingInterval(intervalMs: Number)
    fun getLocationPollingInterval(): Number
}

/** Location request settings: priority, interval in ms, minimum distance in metres. */
data class LocationConfig(val priority: Number, val interval: Number, val minDistance: Number)

/** The plug-in's own copy of the location settings. */
class LocationConfigInternal(var priority: Number, var interval: Number, var minDistance: Number)

/** High accuracy, every 2 s, at any distance. */
fun createDefaultLocationConfig() = LocationConfigInternal(100, 2000, 0)

/** One location fix; timestamp is wall-clock ms. */
data class LocationInfo(
    val latitude: Number,
    val longitude: Number,
    val altitude: Number,
    val accuracy: Number,
    val speed: Number,
    val bearing: Number,
    val timestamp: Number,
    val provider: String
)

enum class PermissionStatus { GRANTED, DENIED }

/** The answer to a request for several permissions. */
data class PermissionRequestResult(
    val allGranted: Boolean,
    val granted: List<String>,
    val denied: List<String>
)
