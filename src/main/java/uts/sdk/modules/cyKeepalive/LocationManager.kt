/*
 * Wraps the Android location system service to start and stop a foreground LocationService, pass
 * the fixes it delivers on to a caller callback, and answer one-off queries for the last known
 * position and whether location is on. startLocationUpdates checks permission, sets the tracking
 * flag and launches the service. After 500 ms it hands the service this manager as owner, along
 * with the interval, minimum distance and polling interval held here. Incoming fixes go through
 * onLocation, which counts them and converts each Location to LocationInfo. stopLocationUpdates
 * clears the flag, stops the service and drops both callbacks, so a later start must supply them
 * again.
 */
package uts.sdk.modules.cyKeepalive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager as AndroidLocationManager
import android.os.Build
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toString

class LocationManager(private val context: Context) {
    /**
     * Stays null if the lookup in init throws; isLocationEnabled checks for that, while
     * getLastKnownLocation uses !!, and its outer catch turns the resulting exception into a null
     * result.
     */
    private var locationManager: AndroidLocationManager? = null
    /**
     * Set before the asynchronous start and reset to false if the launch throws or the service
     * instance is still missing after the delay.
     */
    private var isTracking: Boolean = false
    private var locationCallback: ((location: LocationInfo) -> Unit)? = null
    private var errorCallback: ((error: String) -> Unit)? = null
    
    /**
     * setConfig copies only priority, interval and minDistance into this object, and only interval
     * and minDistance are pushed to the service, once per start.
     */
    private var config: LocationConfigInternal = createDefaultLocationConfig()
    private var updateCount: Number = 0
    private var isNetworkConnected: Boolean = false
    private var bestLocation: Location? = null
    /**
     * Held here so a polling interval set before the service exists still reaches it in the
     * delayed step of startLocationUpdates; the default is 2000 ms.
     */
    private var pendingPollingInterval: Number = 2000
    
    init {
        try {
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager
        } catch (e: Exception) {
            console.log("cy-Keepalive: 获取LocationManager失败: " + e.message)
        }
    }
    
    /**
     * 设置配置
     */
    fun setConfig(config: LocationConfig) {
        // Fields are copied, not the object replaced, and the running service only picks them up
        // on the next startLocationUpdates.
        this.config.priority = config.priority
        this.config.interval = config.interval
        this.config.minDistance = config.minDistance
    }
    
    /**
     * 设置轮询间隔（将传递给LocationService）
     */
    fun setPollingInterval(intervalMs: Number) {
        this.pendingPollingInterval = intervalMs
        // 如果 LocationService 已启动，更新其轮询间隔
        locationServiceInstance?.setPollingInterval(intervalMs)
    }
    
    /**
     * 获取轮询间隔
     */
    fun getPollingInterval(): Number {
        return pendingPollingInterval
    }
    
    /**
     * 设置网络连接状态
     */
    fun setNetworkConnected(connected: Boolean) {
        this.isNetworkConnected = connected
    }
    
    /**
     * 设置位置回调
     */
    fun setCallback(callback: (location: LocationInfo) -> Unit) {
        this.locationCallback = callback
    }
    
    /**
     * 设置错误回调
     */
    fun setErrorCallback(callback: (error: String) -> Unit) {
        this.errorCallback = callback
    }
    
    /**
     * 开始获取位置 - 启动 LocationService
     */
    fun startLocationUpdates(
        callback: (location: LocationInfo) -> Unit,
        errorCallback: ((error: String) -> Unit)?
    ) {
        debugLog("cy-Keepalive: 开始启动定位服务...")
        // Callbacks are replaced before the running check, so calling start again while tracking
        // just swaps the listeners without restarting the service.
        this.locationCallback = callback
        this.errorCallback = errorCallback
        
        if (isTracking) {
            debugLog("cy-Keepalive: 定位服务已在运行中")
            return
        }
        
        // 检查权限
        if (!checkLocationPermission()) {
            console.log("cy-Keepalive: 定位权限未授予")
            this.errorCallback?.invoke("定位权限未授予")
            return
        }
        
        // Set before the asynchronous launch so a second call during the 500 ms wait returns early
        // instead of starting another service.
        isTracking = true
        updateCount = 0
        bestLocation = null
        
        // 启动 LocationService（前台服务）
        val serviceIntent = Intent(context, UTSAndroid.getJavaClass(LocationService()))
        // From API 26 a service started this way must call startForeground promptly after
        // starting.
        // A refused start (e.g. from the background) clears the flag, so a later call can start it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 启动定位服务失败: " + e.message)
            isTracking = false
            this.errorCallback?.invoke("LocationService启动失败")
            return
        }
        
        // 等待服务启动完成后设置参数
        setTimeout({
            // Runs 500 ms after launch and expects the service to have published its instance by
            // then; if it has not, tracking is marked off and the error callback fires.
            val service = locationServiceInstance
            if (service != null) {
                service.owner = this
                service.setConfig(config.interval, config.minDistance)
                service.setPollingInterval(pendingPollingInterval)
                debugLog("cy-Keepalive: 定位服务已启动, 网络状态: " + (if (isNetworkConnected) "已连接" else "未连接") + ", 轮询间隔: " + pendingPollingInterval.toString(10) + "ms")
            } else {
                console.log("cy-Keepalive: LocationService实例未找到")
                isTracking = false
                this.errorCallback?.invoke("LocationService启动失败")
            }
        }, 500)
    }
    
    /**
     * 收到位置（LocationService 的更新或轮询）
     */
    fun onLocation(location: Location) {
        // The count is widened to Long before adding, so it keeps growing past Int range, e.g.
        // 2147483647 becomes 2147483648.
        updateCount = updateCount.toLong() + 1
        bestLocation = location
        locationCallback?.invoke(convertLocation(location))
    }
    
    /**
     * 停止获取位置
     */
    fun stopLocationUpdates() {
        // Repeated calls return here without touching the service.
        if (!isTracking) {
            return
        }
        
        isTracking = false
        
        // 停止 LocationService
        val serviceIntent = Intent(context, UTSAndroid.getJavaClass(LocationService()))
        context.stopService(serviceIntent)
        
        // With both callbacks cleared, fixes that still reach onLocation are counted but go
        // nowhere until startLocationUpdates sets new ones.
        locationCallback = null
        errorCallback = null
        
        debugLog("cy-Keepalive: 定位服务已停止")
    }
    
    /**
     * 获取最后一次位置
     */
    fun getLastKnownLocation(): LocationInfo? {
        if (!checkLocationPermission()) {
            return null
        }
        
        try {
            // Only enabled providers are listed; an empty list returns null.
            val providers = locationManager!!.getProviders(true)
            if (providers.size <= 0) {
                return null
            }
            
            // This local shadows the field, so the lookup leaves the fix stored by onLocation
            // untouched.
            var bestLocation: Location? = null
            
            for (i in 0 until providers.size) {
                val provider: String = providers[i]
                try {
                    val location = locationManager!!.getLastKnownLocation(provider)
                    if (location != null) {
                        // Picks the newest fix by timestamp and ignores accuracy, e.g. a gps fix
                        // at time 1000 loses to a network fix at 1500.
                        if (bestLocation == null || location.time > bestLocation.time) {
                            bestLocation = location
                        }
                    }
                } catch (e: Exception) {
                    // 忽略单个provider的错误
                }
            }
            
            if (bestLocation != null) {
                return convertLocation(bestLocation)
            }
        } catch (e: Exception) {
            console.log("cy-Keepalive: 获取最后位置失败: " + e.message)
        }
        
        return null
    }
    
    /**
     * 检查是否正在获取位置
     */
    fun isTrackingLocation(): Boolean {
        return isTracking
    }
    
    /**
     * 获取位置开关状态
     */
    fun isLocationEnabled(): Boolean {
        if (locationManager == null) {
            return false
        }
        
        try {
            // From API 28 the platform's overall location switch decides; older versions treat any
            // enabled provider as location being on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return locationManager?.isLocationEnabled ?: false
            }
            
            // 旧版本判断
            val enabledProviderCount = locationManager?.getProviders(true)?.size ?: 0
            if (enabledProviderCount > 0) {
                return true
            }
        } catch (e: Exception) {
            // 忽略
        }
        
        return false
    }
    
    /**
     * 请求定位权限
     */
    fun requestLocationPermission() {
        // Nothing is requested here; permission has to be obtained from the front end.
        debugLog("cy-Keepalive: requestLocationPermission - 请在前端使用 uni.authorize 或相关API请求权限")
    }
    
    private fun checkLocationPermission(): Boolean {
        try {
            val fineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            // A grant of either fine or coarse location is enough to pass.
            return fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) {
            return false
        }
    }
    
    /**
     * Missing altitude, speed or bearing, non-positive accuracy and negative speed or bearing all
     * become 0, and a null provider becomes "unknown".
     */
    private fun convertLocation(location: Location): LocationInfo {
        return LocationInfo(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = if (location.hasAltitude()) location.altitude else 0.0,
            accuracy = if (location.accuracy > 0) location.accuracy else 0f,
            speed = if (location.hasSpeed() && location.speed >= 0) location.speed else 0.0,
            bearing = if (location.hasBearing() && location.bearing >= 0) location.bearing else 0.0,
            timestamp = location.time,
            provider = location.provider ?: "unknown"
        )
    }
}
