package uts.sdk.modules.cyKeepalive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * One repeating main-looper timer and one AlarmManager alarm; starting either replaces the
 * previous one.
 */
class TimerManager(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var systemTimer: Runnable? = null
    private var alarmReceiver: BroadcastReceiver? = null
    private val alarmAction = context.packageName + ".cyKeepalive.ALARM"

    fun startSystemTimer(intervalSeconds: Number, callback: () -> Unit) {
        cancelSystemTimer()
        val intervalMs = (intervalSeconds.toDouble() * 1000).toLong()
        val timer = object : Runnable {
            override fun run() {
                handler.postDelayed(this, intervalMs)
                callback()
            }
        }
        systemTimer = timer
        handler.postDelayed(timer, intervalMs)
    }

    fun cancelSystemTimer() {
        systemTimer?.let { handler.removeCallbacks(it) }
        systemTimer = null
    }

    /**
     * First run at [startTime] (wall-clock ms), then every [interval] ms; 0 runs it once. The
     * alarms are inexact, so they need no exact-alarm permission.
     */
    fun startAlarmTimer(startTime: Number, interval: Number, callback: () -> Unit) {
        cancelAlarmTimer()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                callback()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(alarmAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(alarmAction))
        }
        alarmReceiver = receiver
        if (interval.toLong() > 0) {
            alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, startTime.toLong(), interval.toLong(), alarmIntent())
        } else {
            alarmManager().set(AlarmManager.RTC_WAKEUP, startTime.toLong(), alarmIntent())
        }
    }

    fun cancelAlarmTimer() {
        val receiver = alarmReceiver ?: return
        alarmManager().cancel(alarmIntent())
        context.unregisterReceiver(receiver)
        alarmReceiver = null
    }

    fun clearAll() {
        cancelSystemTimer()
        cancelAlarmTimer()
    }

    private fun alarmManager() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun alarmIntent(): PendingIntent = PendingIntent.getBroadcast(context, 0,
        Intent(alarmAction).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
