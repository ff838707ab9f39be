package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * Runtime permissions: checks, requests through the current activity, and the settings screens.
 */
class PermissionManager(private val context: Context) {
    private var nextRequestCode: Int = 7300
    /** Requests waiting for the runtime's permission result, by request code. */
    private val pending = HashMap<Int, () -> Unit>()

    init {
        UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, _, _ ->
            pending.remove(requestCode)?.invoke()
        }
    }

    fun check(permission: String): PermissionStatus =
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) PermissionStatus.GRANTED
        else PermissionStatus.DENIED

    /** Answers true at once when granted; otherwise asks, and answers once the user has chosen. */
    fun request(permission: String, callback: ((granted: Boolean) -> Unit)?) {
        if (check(permission) == PermissionStatus.GRANTED) {
            callback?.invoke(true)
            return
        }
        ask(listOf(permission)) { callback?.invoke(check(permission) == PermissionStatus.GRANTED) }
    }

    fun has(permissions: UTSArray<String>): UTSJSONObject {
        val result = UTSJSONObject()
        for (permission in permissions) {
            result[permission] = check(permission) == PermissionStatus.GRANTED
        }
        return result
    }

    fun requestMultiple(permissions: UTSArray<String>, callback: ((result: PermissionRequestResult) -> Unit)?) {
        val answer: () -> Unit = {
            val (granted, denied) = permissions.partition { check(it) == PermissionStatus.GRANTED }
            callback?.invoke(PermissionRequestResult(denied.isEmpty(), granted, denied))
        }
        val missing = permissions.filter { check(it) != PermissionStatus.GRANTED }
        if (missing.isEmpty()) answer() else ask(missing, answer)
    }

    /** The app's permissions are on its details screen. */
    fun openSettings() {
        openAppSettings()
    }

    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openLocationSettings() {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Without a current activity nothing can be asked, so [done] answers at once. */
    private fun ask(permissions: List<String>, done: () -> Unit) {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            done()
            return
        }
        val requestCode = nextRequestCode++
        pending[requestCode] = done
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }
}
