/*
 * Runnable that makes the given LocationService poll once through onLocationPolled, logging any
 * Exception so none escapes run.
 */
package uts.sdk.modules.cyKeepalive

import io.dcloud.uts.console

class LocationPollRunnable(
    private val service: LocationService
) : Runnable {
    
    override fun run() {
        try {
            service.onLocationPolled()
        } catch (e: Exception) {
            console.log("cy-Keepalive: LocationPollRunnable error: " + e.message)
        }
    }
}
