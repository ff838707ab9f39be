package uts.sdk.modules.cyKeepalive

import android.content.Context
import android.media.MediaPlayer
import com.elvofen.toys.bluetooth.R

/**
 * Background music: a looping track, silent unless setResId names another raw resource.
 */
class MusicManager(private val context: Context) {
    private var enabled: Boolean = true
    private var volume: Number = 1
    private var resName: String? = null
    private var player: MediaPlayer? = null

    /** Disabling stops the music at once. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) stop()
    }

    /** 0 to 1; applied to the playing track too. */
    fun setVolume(volume: Number) {
        this.volume = volume
        player?.setVolume(volume.toFloat(), volume.toFloat())
    }

    /** The name of a raw resource of the app. */
    fun setResId(name: String) {
        resName = name
    }

    fun start() {
        if (!enabled) return
        stop()
        val named = resName?.let { context.resources.getIdentifier(it, "raw", context.packageName) } ?: 0
        val player = MediaPlayer.create(context, if (named != 0) named else R.raw.cy_keepalive_silence) ?: return
        player.isLooping = true
        player.setVolume(volume.toFloat(), volume.toFloat())
        player.start()
        this.player = player
    }

    fun stop() {
        player?.let {
            it.stop()
            it.release()
        }
        player = null
    }
}
