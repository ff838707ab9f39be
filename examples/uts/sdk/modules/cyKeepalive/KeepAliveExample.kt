package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager as SystemNotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager as AndroidLocationManager
import android.net.ConnectivityManager
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Plays the uni-app runtime: hands the stand-in the application context, creates KeepLiveImpl
 * and calls it. Robolectric plays Android (activities, broadcasts, alarms, the location service).
 */
@RunWith(RobolectricTestRunner::class)
class KeepAliveExample {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host app's launch activity and media files.
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val host = Robolectric.buildActivity(Activity::class.java).setup()

        UTSAndroid.setAppContext(app)
        val keepLive = KeepLiveImpl()
        keepLive.onAddBackgroundCallback { println("background: $it") }
        keepLive.onAddScreenListenerCallback { println("screen on: $it") }
        keepLive.onNetworkStatusChange { println("network connected: $it") }
        keepLive.onAddNotificationClickListener { println("notification tapped: $it") }
        keepLive.setTitle("Keep-alive")
        keepLive.setNotifationExterData("{\"page\":\"home\"}")
        keepLive.register()
        println("running: ${keepLive.isRunning()}")

        host.pause()
        host.resume()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(0)

        keepLive.onStartCSystemTimer(1) { println("timer tick") }
        idle(1000)
        keepLive.cancelCSystemTimer()
        keepLive.startAleraTask(System.currentTimeMillis() + 60_000, 0) { println("alarm rang") }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle(0)

        // The user taps the notification: Android starts the activity its content intent names.
        val notifications = shadowOf(app.getSystemService(SystemNotificationManager::class.java))
        notifications.allNotifications.single().contentIntent.send()
        Robolectric.buildActivity(Activity::class.java, shadowOf(app).nextStartedActivity).setup()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(AndroidLocationManager::class.java))
        locations.setProviderEnabled(AndroidLocationManager.GPS_PROVIDER, true)
        keepLive.startLocationUpdates({ println("location: $it") }, { println("location error: $it") })
        // Android creates the foreground service that startForegroundService asked for.
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create()
        idle(500)
        locations.simulateLocation(Location(AndroidLocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; accuracy = 8f; time = System.currentTimeMillis()
        })
        idle(0)
        keepLive.stopLocationUpdates()
        service.destroy()

        println("live time: ${keepLive.getLiveTime()} ms")
        keepLive.unregister()
        println("running: ${keepLive.isRunning()}, live time: ${keepLive.getLiveTime()}")
    }
}
