// Stands in for the uni-app runtime's console and setTimeout.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

/** Runs [callback] on the main looper after [ms] milliseconds. */
fun setTimeout(callback: () -> Unit, ms: Number) {
    Handler(Looper.getMainLooper()).postDelayed(callback, ms.toLong())
}
