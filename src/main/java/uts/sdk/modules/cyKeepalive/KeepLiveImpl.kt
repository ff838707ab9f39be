/*
 * Implements KeepLiveInterface as a facade that forwards most calls to per-concern managers
 * (notifications, wake and Wi-Fi locks, background music, permissions, timers, location), all
 * built on the same app context. The class itself tracks running state, foreground or background,
 * screen state and network state. Native listeners for activity pause and resume and for screen
 * and network broadcasts are installed lazily, at most once, by the first register or
 * onOpenNotificationSetting, and are never removed. These listeners update the state fields and
 * invoke whichever user callback is set at that moment. Each callback is a single slot, so
 * registering a new one replaces the previous one.
 */
package uts.sdk.modules.cyKeepalive

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus

/**
 * Construction reads the app context with !!, so creating an instance before UTSAndroid has an app
 * context throws NullPointerException; all six managers are created at once with that context.
 */
open class KeepLiveImpl : KeepLiveInterface {

    // ==================== 平台上下文 ====================
    private val context: Context = UTSAndroid.getAppContext()!!

    // ==================== 功能模块 ====================
    private val notificationManager = NotificationManager(context)
    private val wakeLockManager = WakeLockManager(context)
    private val musicManager = MusicManager(context)
    private val permissionManager = PermissionManager(context)
    private val timerManager = TimerManager(context)
    /**
     * Besides location calls, this manager is told about every connectivity change by
     * onNetworkChanged.
     */
    private val locationManager = LocationManager(context)

    // ==================== 状态管理 ====================
    private var isRunningFlag: Boolean = false
    /**
     * Holds the epoch milliseconds set by register and is reset to 0 by unregister; getLiveTime
     * treats 0 as not running.
     */
    private var startTime: Number = 0
    /**
     * Defaults to true until registerReceivers reads PowerManager.isInteractive; after that only
     * screen broadcasts change it.
     */
    private var isScreenOn: Boolean = true
    private var isInBackground: Boolean = false
    /**
     * Starts false and changes only when a connectivity broadcast reaches onNetworkChanged.
     */
    private var isNetworkConnected: Boolean = false
    private var autoStartEnabled: Boolean = false
    private var crashRestartEnabled: Boolean = false

    // ==================== 回调 ====================
    private var backgroundCallback: ((isBackground: Boolean) -> Unit)? = null
    /**
     * Callbacks are invoked with ?., so events that arrive before a callback is set are dropped,
     * not queued.
     */
    private var screenCallback: ((isScreenOn: Boolean) -> Unit)? = null
    private var notificationClickCallback: ((params: String) -> Unit)? = null
    private var notificationSettingCallback: ((result: Boolean) -> Unit)? = null
    private var networkStatusCallback: ((isConnected: Boolean) -> Unit)? = null

    // ==================== 原生监听（幂等安装）====================
    // 监听器只安装一次：不在构造时安装，也不在 unregister 中清理。
    private var lifecycleReady: Boolean = false
    /**
     * These flags let ensureNativeListeners be called repeatedly while installing each listener
     * group once; nothing resets them.
     */
    private var receiversReady: Boolean = false
    /**
     * Assigned only in registerReceivers, on the first register or onOpenNotificationSetting.
     * Reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var screenReceiver: ScreenBroadcastReceiver
    private lateinit var networkReceiver: NetworkBroadcastReceiver

    /**
     * Each flag is set only after its install call returns, so an exception leaves that group to
     * be tried again on the next call.
     */
    private fun ensureNativeListeners() {
        if (!lifecycleReady) {
            registerActivityLifecycleCallbacks()
            lifecycleReady = true
        }
        if (!receiversReady) {
            registerReceivers()
            receiversReady = true
        }
    }

    // ==================== Activity生命周期监听 ====================
    
    private fun registerActivityLifecycleCallbacks() {
        // 监听应用进入后台
        UTSAndroid.onAppActivityPause {
            // Pause fires for each activity; the isInBackground guard reports true once per
            // transition, so two pauses in a row give a single backgroundCallback(true).
            if (!isInBackground) {
                isInBackground = true
                backgroundCallback?.invoke(true)
                console.log("cy-Keepalive: 应用进入后台")
            }
        }
        
        // 监听应用回到前台
        UTSAndroid.onAppActivityResume {
            // Click data from the current activity goes to notificationClickCallback on every
            // resume, not only after a background transition; when takeClickData returns null
            // nothing is invoked.
            notificationManager.takeClickData(UTSAndroid.getUniActivity())?.let { notificationClickCallback?.invoke(it) }
            if (isInBackground) {
                isInBackground = false
                backgroundCallback?.invoke(false)
                // Back from the screen onOpenNotificationSetting opened: answered once.
                notificationSettingCallback?.invoke(checkAppNotification())
                notificationSettingCallback = null
                console.log("cy-Keepalive: 应用回到前台")
            }
        }
    }
    
    // ==================== 广播接收器注册 ====================
    
    private fun registerReceivers() {
        // 屏幕状态监听
        screenReceiver = ScreenBroadcastReceiver { isOn ->
            onScreenChanged(isOn)
        }
        // Both screen actions go through the receiver's lambda into onScreenChanged, which updates
        // isScreenOn before notifying.
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        
        // Android 13+ 需要指定 RECEIVER_NOT_EXPORTED 标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the
            // receiver; the constant exists only from TIRAMISU, hence the version branch.
            context.registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(screenReceiver, screenFilter)
        }
        
        // 网络状态监听
        networkReceiver = NetworkBroadcastReceiver { isConnected ->
            onNetworkChanged(isConnected)
        }
        val networkFilter = IntentFilter()
        // Network state is learned only from this broadcast; the connected value comes from
        // NetworkBroadcastReceiver's lambda.
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        
        // Android 13+ 需要指定 RECEIVER_NOT_EXPORTED 标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(networkReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(networkReceiver, networkFilter)
        }
        
        // 初始化屏幕状态
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Screen broadcasts report only changes, so the current state is read once here to seed
        // isScreenOn.
        isScreenOn = powerManager.isInteractive
    }
    
    private fun onScreenChanged(isOn: Boolean) {
        isScreenOn = isOn
        screenCallback?.invoke(isOn)
    }
    
    /**
     * The state field and the location manager are updated before the user callback runs, so code
     * in the callback sees the new state.
     */
    private fun onNetworkChanged(isConnected: Boolean) {
        isNetworkConnected = isConnected
        locationManager.setNetworkConnected(isConnected)
        networkStatusCallback?.invoke(isConnected)
        console.log("cy-Keepalive: 网络状态变化: ${if (isConnected) "已连接" else "已断开"}")
    }

    // ==================== 通知配置 ====================
    
    override fun setTitle(title: String) {
        notificationManager.setTitle(title)
    }
    
    override fun setContent(content: String) {
        notificationManager.setContent(content)
    }
    
    override fun setSmallIcon(iconName: String) {
        notificationManager.setSmallIcon(iconName)
    }
    
    override fun setLargeIcon(iconName: String) {
        notificationManager.setLargeIcon(iconName)
    }

    override fun setChannelId(channelId: String) {
        notificationManager.setChannelId(channelId)
    }

    override fun setChannelName(channelName: String) {
        notificationManager.setChannelName(channelName)
    }

    override fun setChannelImportance(importance: Number) {
        notificationManager.setChannelImportance(importance)
    }

    override fun setLockscreenVisibility(visibility: Number) {
        notificationManager.setLockscreenVisibility(visibility)
    }

    override fun enableVibration(enable: Boolean) {
        notificationManager.enableVibration(enable)
    }

    override fun setNotifaicationSoundEnable(enable: Boolean) {
        notificationManager.setSoundEnabled(enable)
    }

    override fun setNotifationId(id: Number) {
        notificationManager.setNotificationId(id)
    }

    override fun setNotifationMsgGroup(group: String) {
        notificationManager.setGroup(group)
    }

    override fun setNotifationExterData(data: String) {
        notificationManager.setExtraData(data)
    }

    override fun setAutoCancel(autoCancel: Boolean) {
        notificationManager.setAutoCancel(autoCancel)
    }
    
    override fun updateNotification() {
        notificationManager.update()
    }

    override fun cancelNotifation(id: Number) {
        notificationManager.cancel(id)
    }

    override fun cancelGroupNotifaon(group: String) {
        notificationManager.cancelGroup(group)
    }

    // ==================== 核心功能 ====================
    
    override fun register() {
        // A second register while running returns here, so the notification and music are not
        // started twice and startTime keeps its first value.
        if (isRunningFlag) {
            return
        }

        // 首次 register（或 onOpenNotificationSetting）才安装生命周期/广播监听
        ensureNativeListeners()

        isRunningFlag = true
        startTime = System.currentTimeMillis()
        
        // 显示通知
        notificationManager.show()
        
        // 启动音乐
        musicManager.start()
        
        console.log("cy-Keepalive: 保活服务已启动")
    }
    
    /**
     * Because of this early return, wake-lock and timer cleanup happens only after a register;
     * while not running, wake locks and timers started through their own methods stay active.
     */
    override fun unregister() {
        if (!isRunningFlag) {
            return
        }
        
        isRunningFlag = false
        startTime = 0
        
        // 隐藏通知
        notificationManager.hide()
        
        // 停止音乐
        musicManager.stop()
        
        // 释放 WakeLock
        wakeLockManager.cleanup()
        
        // 取消定时器
        timerManager.cancelSystemTimer()
        timerManager.cancelAlarmTimer()
        
        console.log("cy-Keepalive: 保活服务已停止")
    }
    
    /**
     * Runs the full stop path, so wake locks and timers are cleared and startTime restarts from
     * now; when not running, unregister returns at once and only register takes effect.
     */
    override fun restart() {
        unregister()
        register()
    }
    
    override fun isRunning(): Boolean {
        return isRunningFlag
    }

    // ==================== 通知权限 ====================
    
    override fun checkAppNotification(): Boolean {
        return notificationManager.checkEnabled()
    }
    
    /**
     * Opens the settings screen without a callback; compare onOpenNotificationSetting.
     */
    override fun goNotificationSetting() {
        notificationManager.openSettings()
    }
    
    override fun onOpenNotificationSetting(callback: (result: Boolean) -> Unit) {
        // The callback is stored before the listeners are installed and the screen is opened, so
        // the resume hook finds it on return; a second call before returning replaces the first
        // callback, which then never fires.
        notificationSettingCallback = callback
        // The resume listener is what delivers the answer, so it must exist even if register was
        // never called.
        ensureNativeListeners()
        notificationManager.openSettings()
    }

    // ==================== WakeLock 管理 ====================
    
    override fun setWakeLock(type: Number, tag: String) {
        wakeLockManager.setConfig(type, tag)
    }
    
    override fun acquire(timeout: Number) {
        wakeLockManager.acquire(timeout)
    }
    
    override fun releaseAcquire() {
        wakeLockManager.release()
    }
    
    override fun isIgnoringBatteryOptimizations(): Boolean {
        return wakeLockManager.isIgnoringBatteryOptimizations()
    }
    
    override fun requestIgnoreBatteryOptimizations() {
        wakeLockManager.requestIgnoreBatteryOptimizations()
    }

    // ==================== 静音音乐 ====================
    
    override fun setBackgroundMusicEnabled(enabled: Boolean) {
        musicManager.setEnabled(enabled)
    }
    
    override fun setMusicVol(vol: Number) {
        musicManager.setVolume(vol)
    }
    
    override fun setMusicId(musicId: String) {
        musicManager.setResId(musicId)
    }

    // ==================== 回调注册 ====================
    
    override fun onAddBackgroundCallback(callback: (isBackground: Boolean) -> Unit) {
        // Background, screen and network callbacks fire only once register or
        // onOpenNotificationSetting has installed the native listeners; setting a callback alone
        // starts no monitoring.
        backgroundCallback = callback
    }
    
    override fun onAddScreenListenerCallback(callback: (isScreenOn: Boolean) -> Unit) {
        screenCallback = callback
    }
    
    override fun onAddNotificationClickListener(callback: (params: String) -> Unit) {
        notificationClickCallback = callback
    }

    // ==================== 自启动配置 ====================
    
    override fun setAutoStartEnable(enable: Boolean) {
        autoStartEnabled = enable
    }
    
    /**
     * Does nothing if the package has no launch intent. FLAG_ACTIVITY_NEW_TASK is needed because
     * the activity is started from the application context, not from an activity. Errors are only
     * logged.
     */
    override fun doStartApplicationWithPackageName(packageName: String) {
        try {
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 启动应用失败: ${e.message}")
        }
    }
    
    override fun hideRecentTask(hide: Boolean) {
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            
            // 在最近任务中隐藏（或重新显示）本应用的任务，任务本身保留
            val tasks = activityManager.appTasks ?: return
            for (task in tasks) {
                task?.setExcludeFromRecents(hide)
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 隐藏最近任务失败")
        }
    }
    
    override fun goAndroidSystemAppSetting() {
        permissionManager.openAppSettings()
    }

    // ==================== 崩溃重启 ====================
    
    override fun setCrashRestartUIEnabled(enabled: Boolean) {
        // Passing false only records the flag and leaves any installed handler in place.
        crashRestartEnabled = enabled
        
        if (enabled) {
            // 设置崩溃处理器
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // A default handler that is already a CrashHandler is kept, so repeated enable calls
            // do not install another one.
            if (handler !is CrashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(
                    CrashHandler(context)
                )
            }
        }
    }

    // ==================== WiFi 锁 ====================
    
    override fun wifilock() {
        wakeLockManager.acquireWifi()
    }
    
    override fun wifiunlock() {
        wakeLockManager.releaseWifi()
    }

    // ==================== 其他功能 ====================
    
    override fun toBackground() {
        // Starts the home screen on top so this app's task moves behind it; errors are only
        // logged.
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            console.log("cy-Keepalive: 返回后台失败")
        }
    }
    
    /**
     * Uses the Number operators imported from the UTS runtime, e.g. registered at 1000 ms and
     * queried at 61000 ms gives 60000; after unregister it gives 0.
     */
    override fun getLiveTime(): Number {
        return if (startTime > 0) {
            System.currentTimeMillis() - startTime
        } else {
            0
        }
    }

    // ==================== 定时器 ====================
    
    override fun onStartCSystemTimer(intervalSeconds: Number, callback: () -> Unit) {
        timerManager.startSystemTimer(intervalSeconds, callback)
    }
    
    override fun cancelCSystemTimer() {
        timerManager.cancelSystemTimer()
    }
    
    override fun clearAllCTimer() {
        timerManager.clearAll()
    }

    // ==================== 闹钟任务 ====================
    
    override fun startAleraTask(startTime: Number, interval: Number, callback: () -> Unit) {
        // The startTime parameter shadows the field and is only passed to timerManager; it does
        // not change the value getLiveTime reads.
        timerManager.startAlarmTimer(startTime, interval, callback)
    }
    
    override fun cancleAleraTask() {
        timerManager.cancelAlarmTimer()
    }

    // ==================== 权限管理 ====================
    
    override fun checkPermission(permission: String): PermissionStatus {
        return permissionManager.check(permission)
    }
    
    override fun requestPermission(permission: String, callback: ((granted: Boolean) -> Unit)?) {
        permissionManager.request(permission, callback)
    }
    
    override fun hasPermissions(permissions: UTSArray<String>): UTSJSONObject {
        return permissionManager.has(permissions)
    }
    
    override fun requestPermissions(permissions: UTSArray<String>, callback: ((result: PermissionRequestResult) -> Unit)?) {
        permissionManager.requestMultiple(permissions, callback)
    }
    
    override fun openPermissionSettings() {
        permissionManager.openSettings()
    }
    
    override fun openBatteryOptimizationSettings() {
        wakeLockManager.openBatteryOptimizationSettings()
    }
    
    override fun openAppSettings() {
        permissionManager.openAppSettings()
    }
    
    override fun openLocationSettings() {
        permissionManager.openLocationSettings()
    }

    // ==================== 定位功能 ====================
    
    override fun setLocationConfig(config: LocationConfig) {
        locationManager.setConfig(config)
    }
    
    override fun startLocationUpdates(callback: (location: LocationInfo) -> Unit, errorCallback: ((error: String) -> Unit)?) {
        locationManager.startLocationUpdates(callback, errorCallback)
    }
    
    override fun stopLocationUpdates() {
        locationManager.stopLocationUpdates()
    }
    
    override fun getLastKnownLocation(): LocationInfo? {
        return locationManager.getLastKnownLocation()
    }
    
    override fun isLocationEnabled(): Boolean {
        return locationManager.isLocationEnabled()
    }
    
    override fun requestLocationPermission() {
        locationManager.requestLocationPermission()
    }

    // ==================== 网络状态监听 ====================
    
    override fun onNetworkStatusChange(callback: (isConnected: Boolean) -> Unit) {
        // Fires only for broadcasts received after the listeners are installed; it does not report
        // the current state when it is set.
        networkStatusCallback = callback
    }

    // ==================== 调试功能 ====================
    
    override fun setDebugLogEnabled(enabled: Boolean) {
        // 调用包级函数，避免递归到本成员
        uts.sdk.modules.cyKeepalive.setDebugLogEnabled(enabled)
        console.log("cy-Keepalive: 调试日志已${if (enabled) "开启" else "关闭"}")
    }
    
    override fun isDebugLogEnabled(): Boolean {
        // Qualified like the setter, so the call reaches the package-level function rather than
        // this member.
        return uts.sdk.modules.cyKeepalive.isDebugLogEnabled()
    }
    
    override fun setLocationPollingInterval(intervalMs: Number) {
        locationManager.setPollingInterval(intervalMs)
    }
    
    override fun getLocationPollingInterval(): Number {
        return locationManager.getPollingInterval()
    }
}
