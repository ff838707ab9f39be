package uts.sdk.modules.cyKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/** Screen on gives true, screen off false. */
class ScreenBroadcastReceiver(private val callback: (isOn: Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> callback(true)
            Intent.ACTION_SCREEN_OFF -> callback(false)
        }
    }
}

/** On each connectivity change, whether the active network is connected. */
class NetworkBroadcastReceiver(private val callback: (isConnected: Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        callback(connectivity.activeNetworkInfo?.isConnected == true)
    }
}
