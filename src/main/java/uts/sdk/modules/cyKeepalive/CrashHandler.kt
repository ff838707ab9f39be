package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.os.Process
import io.dcloud.uts.console

/**
 * On an uncaught exception, starts the app's launch activity in a new task and ends this process.
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        console.log("cy-Keepalive: 应用崩溃, 正在重启: " + error.message)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
        Process.killProcess(Process.myPid())
    }
}
