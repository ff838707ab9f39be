/*
 * Drives KeepLiveImpl under Robolectric the way the uni-app runtime would, one feature per test,
 * and then checks the edge branches those features rely on. Each test builds a fresh KeepLiveImpl.
 * setUp first hands the application to UTSAndroid, which clears every lifecycle and permission
 * listener an earlier test's instance registered. Results are read back through Robolectric
 * shadows of the system services, through the started-activity queue and through the MediaPlayer
 * instances recorded in players. Work posted to the main looper, such as timers, alarms and
 * broadcast receivers, runs only when a test calls idle, so each such assertion follows an idle.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager as SystemNotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager as AndroidLocationManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.elvofen.toys.bluetooth.R
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess

/** Each feature through KeepLiveImpl as the runtime calls it, then the branches they rest on. */
@RunWith(RobolectricTestRunner::class)
class KeepLiveImplTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val launcher = ComponentName(app, Activity::class.java)
    /**
     * A getter, so every read takes a fresh shadow of the notification service; alarms below works
     * the same way for AlarmManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(SystemNotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Filled by the create listener in setUp in creation order, so players[0] is the first player
     * the plug-in made and players[1] is the one a later restart makes.
     */
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var impl: KeepLiveImpl

    @Before
    fun setUp() {
        // Registers a MAIN/LAUNCHER activity for the package so a launch intent for it can be
        // resolved; the tap, relaunch and start tests expect their intents to target this
        // component.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Gives every data source 200 ms of media and no preparation delay, so players the plug-in
        // creates can prepare and play here.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Runs before the impl is built, in the order UTSAndroid documents for a host, and clears
        // listeners left by the previous test's instance.
        UTSAndroid.setAppContext(app)
        impl = KeepLiveImpl()
    }

    /**
     * Advances the main looper clock by ms and runs whatever falls due; idle() with zero runs only
     * tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Pops the most recently started activity intent, or null when none is left; the reversed
     * order expected in appTasksAndSettingsScreens shows the queue is read newest first.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * setup() takes the activity through create, start and resume, so UTSAndroid records it as the
     * current activity and fires the resume listeners.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup()
    /**
     * Idles after sending so that receivers dispatched on the main looper have run before the
     * caller asserts.
     */
    private fun broadcast(action: String) = app.sendBroadcast(Intent(action)).also { idle() }

    @Test
    fun notificationSettingsUpdateAndCancel() {
        // Gives the application an icon, because the unknown icon names set next are expected to
        // fall back to it.
        app.applicationInfo.icon = android.R.drawable.sym_def_app_icon
        // "missing" names no drawable, so the small-icon and large-icon assertions below both
        // expect the application icon.
        impl.setTitle("T"); impl.setContent("C"); impl.setSmallIcon("missing"); impl.setLargeIcon("missing")
        impl.setChannelId("ch"); impl.setChannelName("Channel"); impl.setChannelImportance(SystemNotificationManager.IMPORTANCE_HIGH)
        impl.setLockscreenVisibility(1); impl.enableVibration(true); impl.setNotifaicationSoundEnable(false)
        impl.setNotifationId(7); impl.setNotifationMsgGroup("g"); impl.setNotifationExterData("x"); impl.setAutoCancel(true)
        impl.register()
        val n = notifications.getNotification(7)
        assertEquals("T", n.extras.getString("android.title")); assertEquals("C", n.extras.getString("android.text"))
        assertEquals(android.R.drawable.sym_def_app_icon, n.smallIcon.resId)
        assertEquals(android.R.drawable.sym_def_app_icon, n.getLargeIcon().resId)
        assertEquals("ch", n.channelId); assertEquals("g", n.group); assertEquals(1, n.visibility)
        assertTrue(n.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
        // The channel carries the name, importance, vibration and lockscreen visibility set above,
        // and disabling sound leaves its sound null.
        val channel = notifications.notificationChannels.single { it.id == "ch" }
        assertEquals("Channel", channel.name); assertEquals(SystemNotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.shouldVibrate()); assertNull(channel.sound); assertEquals(1, channel.lockscreenVisibility)
        // Changing the id before updateNotification posts a second notification under 8 rather
        // than replacing 7, which is why cancelling 7 leaves exactly [8].
        impl.setTitle("T2"); impl.setNotifationId(8); impl.updateNotification()
        assertEquals("T2", notifications.getNotification(8).extras.getString("android.title"))
        impl.cancelNotifation(7)
        assertEquals(listOf(8), notifications.activeNotifications.map { it.id })
        // Both notifications carry group "g", so cancelling the group empties the active list.
        impl.cancelGroupNotifaon("g")
        assertEquals(0, notifications.activeNotifications.size)
    }

    @Test
    fun registerUnregisterRestartAndLiveTime() {
        // register alone, with no settings made beforehand, posts one notification and starts one
        // looping player.
        impl.register()
        assertTrue(impl.isRunning()); assertEquals(1, notifications.activeNotifications.size)
        assertTrue(players.single().isPlaying && players.single().isLooping)
        // Live time follows real elapsed milliseconds since register, so a 20 ms sleep must show
        // as at least 20.
        Thread.sleep(20)
        assertTrue(impl.getLiveTime().toLong() >= 20)
        impl.unregister()
        // unregister resets live time to zero, removes the notification and releases the player,
        // whose shadow ends in the END state.
        assertFalse(impl.isRunning()); assertEquals(0L + 0, impl.getLiveTime().toLong())
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        // restart registers again with a new player, recorded as players[1].
        impl.restart()
        assertTrue(impl.isRunning()); assertTrue(players[1].isPlaying)
    }

    @Test
    fun notificationPermissionAndSettingsReturn() {
        // Robolectric reports notifications as enabled until setNotificationsEnabled(false) is
        // called.
        assertTrue(impl.checkAppNotification())
        notifications.setNotificationsEnabled(false)
        assertFalse(impl.checkAppNotification())
        impl.goNotificationSetting()
        val intent = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        val results = mutableListOf<Boolean>()
        // A resumed activity exists before the settings screen is opened, because the return is
        // observed through that activity's next pause and resume.
        val screen = activity()
        impl.onOpenNotificationSetting { results += it }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
        // Two pause/resume cycles give a single false: the callback reports once, on the first
        // return, and notifications are still disabled at that point.
        screen.pause().resume()
        screen.pause().resume()
        assertEquals(listOf(false), results)
    }

    @Test
    fun notificationTapHandsExtraData() {
        val taps = mutableListOf<String>()
        impl.onAddNotificationClickListener { taps += it }
        impl.setNotifationExterData("{\"page\":1}")
        impl.register()
        // Sending the content PendingIntent starts the launcher activity, and resuming an activity
        // built from that intent hands the extra data string to the click listener exactly once.
        notifications.allNotifications.single().contentIntent.send()
        val intent = started()
        assertEquals(launcher, intent.component)
        Robolectric.buildActivity(Activity::class.java, intent).setup().pause().resume()
        assertEquals(listOf("{\"page\":1}"), taps)
    }

    @Test
    fun wakeLockBatteryAndWifiLock() {
        // The wake lock is created from the level and tag given here and is held only from acquire
        // until releaseAcquire.
        impl.setWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t:lock")
        impl.acquire(1000)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld); assertEquals("t:lock", shadowOf(lock).tag)
        impl.releaseAcquire()
        assertFalse(lock.isHeld)
        // Robolectric reports the package as not exempt until setIgnoringBatteryOptimizations
        // marks it.
        assertFalse(impl.isIgnoringBatteryOptimizations())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(impl.isIgnoringBatteryOptimizations())
        // The request screen is addressed to this package through a package: data URI, while the
        // general optimization settings screen carries no data.
        impl.requestIgnoreBatteryOptimizations()
        val request = started()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + app.packageName, request.dataString)
        impl.openBatteryOptimizationSettings()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().action)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        // Each wifilock holds one Wi-Fi lock and wifiunlock releases it, as tracked by the
        // shadow's active count.
        impl.wifilock()
        assertEquals(1, wifi.activeLockCount)
        impl.wifiunlock()
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun backgroundMusic() {
        // Volume and music id are set before register; 0.3 reaches the player as 0.3f, and the id
        // is resolved by name to the raw resource of the same name.
        impl.setMusicVol(0.3)
        impl.setMusicId("cy_keepalive_silence")
        impl.register()
        val shadow = shadowOf(players.single())
        assertEquals(0.3f, shadow.leftVolume)
        assertEquals(R.raw.cy_keepalive_silence, shadow.sourceResId)
        // Disabling music releases the running player at once, and the restart after it creates no
        // new player, so players keeps a single entry.
        impl.setBackgroundMusicEnabled(false)
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
        impl.restart()
        assertEquals(1, players.size)
    }

    @Test
    fun backgroundScreenAndNetworkCallbacks() {
        val events = mutableListOf<String>()
        impl.onAddBackgroundCallback { events += "background $it" }
        impl.onAddScreenListenerCallback { events += "screen $it" }
        impl.onNetworkStatusChange { events += "network $it" }
        // The activity is resumed before register, so the pause and resume afterwards yield
        // background true and then false.
        val screen = activity()
        impl.register()
        screen.pause().resume()
        broadcast(Intent.ACTION_SCREEN_OFF)
        broadcast(Intent.ACTION_SCREEN_ON)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null active network is reported as disconnected and a connected Wi-Fi NetworkInfo as
        // connected, each after a CONNECTIVITY_ACTION broadcast.
        connectivity.setActiveNetworkInfo(null)
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
        // Events arrive one per change, in the order the stimuli happened, with all three
        // listeners feeding one list.
        assertEquals(listOf("background true", "background false", "screen false", "screen true",
            "network false", "network true"), events)
    }

    @Test
    fun appTasksAndSettingsScreens() {
        impl.setAutoStartEnable(true)
        // The launch intent targets the package's resolved launcher activity and carries
        // FLAG_ACTIVITY_NEW_TASK.
        impl.doStartApplicationWithPackageName(app.packageName)
        val launch = started()
        assertEquals(launcher, launch.component)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val task = ShadowAppTask.newInstance()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        // hideRecentTask(true) marks each app task as excluded from recents without finishing it,
        // and false clears the mark again.
        impl.hideRecentTask(true)
        assertTrue(shadowOf(task).isExcludedFromRecents && !shadowOf(task).isFinishedAndRemoved)
        impl.hideRecentTask(false)
        assertFalse(shadowOf(task).isExcludedFromRecents)
        // toBackground starts a HOME-category intent.
        impl.toBackground()
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME))
        impl.goAndroidSystemAppSetting(); impl.openAppSettings(); impl.openPermissionSettings(); impl.openLocationSettings()
        // Popped newest first, so openLocationSettings comes first and goAndroidSystemAppSetting
        // last; the other three open the application details screen, and the last one popped
        // carries the package: URI.
        val screens = List(4) { started() }
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS) + List(3) { Settings.ACTION_APPLICATION_DETAILS_SETTINGS },
            screens.map { it.action })
        assertEquals("package:" + app.packageName, screens[3].dataString)
    }

    @Test
    fun crashRelaunchesApp() {
        // setCrashRestartUIEnabled installs a process-wide default handler, so the previous
        // handler is restored in finally to keep it out of later tests.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            impl.setCrashRestartUIEnabled(true)
            // Calling the handler directly simulates an uncaught exception without throwing; it
            // must relaunch the launcher in a new task and kill this process, which ShadowProcess
            // only records.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
            val intent = started()
            assertEquals(launcher, intent.component)
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun systemTimerAndAlarm() {
        var ticks = 0
        // The period is in seconds and the first tick comes one period after start: 3000 ms of
        // idle gives exactly 3 ticks, not 4, and none come after cancelling.
        impl.onStartCSystemTimer(1) { ticks++ }
        idle(3000)
        assertEquals(3, ticks)
        impl.cancelCSystemTimer()
        idle(3000)
        assertEquals(3, ticks)
        var rings = 0
        val start = System.currentTimeMillis() + 60_000
        // Schedules a repeating alarm at start with a 30 000 ms interval; firing it and then
        // idling delivers one ring through the main looper.
        impl.startAleraTask(start, 30_000) { rings++ }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(start, alarm.triggerAtTime); assertEquals(30_000L, alarm.interval)
        alarms.fireAlarm(alarm)
        idle()
        assertEquals(1, rings)
        impl.cancleAleraTask()
        assertNull(alarms.peekNextScheduledAlarm())
        impl.onStartCSystemTimer(1) { ticks++ }
        // An interval of 0 is accepted; clearAllCTimer then cancels both the timer and the alarm,
        // so ticks stays 3 and no alarm is left.
        impl.startAleraTask(start, 0) { rings++ }
        impl.clearAllCTimer()
        idle(3000)
        assertEquals(3, ticks); assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun permissions() {
        // The permission stays denied until the application is granted it.
        assertEquals(PermissionStatus.DENIED, impl.checkPermission(CAMERA))
        val answers = mutableListOf<Any>()
        // A current activity is needed, because the request is made on it and read back from its
        // shadow.
        val screen = activity().get()
        impl.requestPermission(CAMERA) { answers += it }
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(CAMERA)
        // 0 is PERMISSION_GRANTED; the dispatch reaches the impl through UTSAndroid's permission
        // listeners and answers true, and the next request, made once the permission is held,
        // answers true as well.
        UTSAndroid.dispatchRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(0))
        impl.requestPermission(CAMERA) { answers += it }
        assertEquals(listOf(true, true), answers)
        assertEquals(PermissionStatus.GRANTED, impl.checkPermission(CAMERA))
        val both = UTSArray<String>().apply { add(CAMERA); add(RECORD_AUDIO) }
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), impl.hasPermissions(both))
        // Only the missing RECORD_AUDIO is requested; -1 is PERMISSION_DENIED, so the combined
        // result is false with CAMERA in its first list and RECORD_AUDIO in its second.
        impl.requestPermissions(both) { answers += it }
        val second = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), second.requestedPermissions.toList())
        UTSAndroid.dispatchRequestPermissionsResult(second.requestCode, arrayOf(RECORD_AUDIO), intArrayOf(-1))
        assertEquals(PermissionRequestResult(false, listOf(CAMERA), listOf(RECORD_AUDIO)), answers.last())
    }

    /**
     * Builds a fix with a fixed longitude of 2.0 and accuracy of 5, so only provider, latitude and
     * time vary between tests.
     */
    private fun location(provider: String, lat: Double, time: Long) =
        Location(provider).apply { latitude = lat; longitude = 2.0; accuracy = 5f; this.time = time }

    @Test
    fun locationThroughService() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val system = shadowOf(app.getSystemService(AndroidLocationManager::class.java))
        system.setProviderEnabled(AndroidLocationManager.GPS_PROVIDER, true)
        val got = mutableListOf<LocationInfo>()
        // The config's second value becomes the GPS request interval in milliseconds, as asserted
        // once the service is running.
        impl.setLocationConfig(LocationConfig(100, 1000, 0))
        impl.setLocationPollingInterval(3000)
        assertEquals(3000, impl.getLocationPollingInterval())
        // Starting updates only issues a service start; the test builds LocationService from that
        // intent, and its create must go foreground with a notification.
        impl.startLocationUpdates({ got += it }, null)
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create()
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        // The location request is registered only after the looper has run, hence the 500 ms idle
        // before reading it.
        idle(500)
        assertEquals(1000L, system.getLocationRequests(AndroidLocationManager.GPS_PROVIDER).single().intervalMillis)
        system.simulateLocation(location(AndroidLocationManager.GPS_PROVIDER, 1.0, 1000))
        // Two results arrive over the 3000 ms polling interval, the first being the simulated GPS
        // fix converted field by field into LocationInfo.
        idle(3000)
        assertEquals(2, got.size)
        assertEquals(LocationInfo(1.0, 2.0, 0.0, 5f, 0.0, 0.0, 1000L, "gps"), got[0])
        assertEquals(1.0, impl.getLastKnownLocation()!!.latitude)
        assertTrue(impl.isLocationEnabled())
        // Stopping updates stops the service, and destroying the service clears the global
        // locationServiceInstance.
        impl.stopLocationUpdates()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertNull(locationServiceInstance)
    }

    @Test
    fun debugLog() {
        // console.log prints to System.out, so output is captured here to count log lines; only
        // the call made with logging on may print.
        val out = java.io.ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(java.io.PrintStream(out, true))
        try {
            impl.setDebugLogEnabled(true)
            assertTrue(impl.isDebugLogEnabled())
            impl.requestLocationPermission()
            impl.setDebugLogEnabled(false)
            assertFalse(impl.isDebugLogEnabled())
            impl.requestLocationPermission()
        } finally {
            System.setOut(stdout)
        }
        assertEquals(1, out.toString().lines().count { "requestLocationPermission" in it })
    }

    // ==================== Branches ====================

    @Test
    fun locationPermissionAndProviderPaths() {
        val errors = mutableListOf<String>()
        // Without fine location permission, the start reports an error through the error callback
        // and starts no service.
        impl.startLocationUpdates({}, { errors += it })
        assertNull(shadowOf(app).nextStartedService)
        // getLastKnownLocation gives null without permission, and also with permission while no
        // provider has a fix.
        assertNull(impl.getLastKnownLocation())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertNull(impl.getLastKnownLocation())
        val system = shadowOf(app.getSystemService(AndroidLocationManager::class.java))
        system.setProviderEnabled(AndroidLocationManager.GPS_PROVIDER, true)
        system.setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, true)
        system.setLastKnownLocation(AndroidLocationManager.GPS_PROVIDER, location("gps", 1.0, 1000))
        system.setLastKnownLocation(AndroidLocationManager.NETWORK_PROVIDER, location("network", 3.0, 2000))
        // Both providers have a fix and the newer one wins (network at time 2000 against gps at
        // 1000), giving latitude 3.0.
        assertEquals(3.0, impl.getLastKnownLocation()!!.latitude)
        impl.startLocationUpdates({}, { errors += it })
        // With permission granted, this call reports the start-failure message once the 500 ms
        // idle has run, making it the second error.
        idle(500)
        assertEquals(listOf("定位权限未授予", "LocationService启动失败"), errors)
        shadowOf(app).clearStartedServices()
        var refuse = true
        // The plug-in's LocationManager, not Android's, given a context whose
        // startForegroundService throws ForegroundServiceStartNotAllowedException while refuse is
        // true, as the platform does for foreground starts from the background.
        val background = LocationManager(object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) =
                if (refuse) throw ForegroundServiceStartNotAllowedException("background") else super.startForegroundService(service)
        })
        background.startLocationUpdates({}, { errors += it })
        // The refused call adds the third error; once refuse is false, the next call reaches the
        // real service start.
        refuse = false
        background.startLocationUpdates({}, { errors += it })
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("LocationService启动失败", errors[2])
        // With location switched off system-wide, isLocationEnabled is false even though providers
        // are enabled.
        system.setLocationEnabled(false)
        assertFalse(impl.isLocationEnabled())
    }

    @Test
    fun registerAndUnregisterTwice() {
        val events = mutableListOf<Boolean>()
        impl.onAddBackgroundCallback { events += it }
        impl.register()
        Thread.sleep(20)
        // A second register keeps the first session: live time still counts from the first call
        // and no player is added.
        impl.register()
        assertTrue(impl.getLiveTime().toLong() >= 20)
        assertEquals(1, players.size)
        impl.setWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t:lock"); impl.acquire(0); impl.wifilock()
        // Unregister releases the wake lock and Wi-Fi lock taken during the session, and a second
        // unregister in a row does not throw.
        impl.unregister()
        impl.unregister()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
        impl.register()
        // After a register, unregister, register cycle, one pause yields one background event, so
        // the listener is not added twice.
        activity().pause()
        assertEquals(listOf(true), events)
    }

    @Test
    fun timersReplacedAndCancelledOnUnregister() {
        val ticks = mutableListOf<String>()
        impl.register()
        // A second timer replaces the first: with a 2 s period, 2000 ms of idle gives one "second"
        // tick and none from the first timer.
        impl.onStartCSystemTimer(1) { ticks += "first" }
        impl.onStartCSystemTimer(2) { ticks += "second" }
        idle(2000)
        impl.startAleraTask(System.currentTimeMillis(), 0) { ticks += "alarm 1" }
        // The second alarm replaces the first, so only one is scheduled and firing it rings "alarm
        // 2".
        impl.startAleraTask(System.currentTimeMillis() + 1000, 0) { ticks += "alarm 2" }
        assertEquals(1, alarms.scheduledAlarms.size)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        idle()
        // unregister also cancels the running timer and the alarm, so 4000 ms of further idle adds
        // nothing.
        impl.unregister()
        idle(4000)
        assertEquals(listOf("second", "alarm 2"), ticks)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
