package uts.sdk.modules.cyKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager as SystemNotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager as AndroidLocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** The running LocationService, or null. */
var locationServiceInstance: LocationService? = null

/**
 * Foreground service that keeps location updates and polling alive, and hands each location it
 * gets to the LocationManager that started it.
 */
class LocationService : Service() {
    /** Set by the LocationManager that started this service. */
    var owner: LocationManager? = null
    private val handler = Handler(Looper.getMainLooper())
    private val pollRunnable = LocationPollRunnable(this)
    private var pollingInterval: Long = 2000
    private lateinit var locationManager: AndroidLocationManager

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            owner?.onLocation(location)
        }

        // Abstract before API 30, so they are implemented here.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(LOCATION_SERVICE) as AndroidLocationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val system = getSystemService(NOTIFICATION_SERVICE) as SystemNotificationManager
            system.createNotificationChannel(NotificationChannel(CHANNEL_ID, "定位服务", SystemNotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder.setContentTitle("定位服务运行中")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        locationServiceInstance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(pollRunnable)
        locationManager.removeUpdates(listener)
        locationServiceInstance = null
        super.onDestroy()
    }

    /**
     * Asks every enabled provider for updates every [interval] ms and [minDistance] metres. The
     * passive provider is left out: it repeats the other providers' locations.
     */
    fun setConfig(interval: Number, minDistance: Number) {
        locationManager.removeUpdates(listener)
        for (provider in locationManager.getProviders(true) - AndroidLocationManager.PASSIVE_PROVIDER) {
            locationManager.requestLocationUpdates(provider, interval.toLong(), minDistance.toFloat(), listener, Looper.getMainLooper())
        }
    }

    /** The next poll runs [intervalMs] from now, then every [intervalMs]. */
    fun setPollingInterval(intervalMs: Number) {
        pollingInterval = intervalMs.toLong()
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, pollingInterval)
    }

    /** Hands on the newest last-known location of the enabled providers, then schedules the next poll. */
    fun onLocationPolled() {
        handler.postDelayed(pollRunnable, pollingInterval)
        val newest = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        if (newest != null) owner?.onLocation(newest)
    }

    companion object {
        private const val CHANNEL_ID = "cy_keepalive_location"
        private const val NOTIFICATION_ID = 1002
    }
}
