// Stands in for the uni-app runtime (io.dcloud.uts), which hosts the plug-in and is served by no
// registry. Only the members the plug-in calls, plus what a host uses to drive them.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * The runtime's Android bridge. The host hands it the application context through [setAppContext];
 * activity pause and resume are read from the application's activity lifecycle callbacks.
 */
object UTSAndroid {
    private val pauseListeners = mutableListOf<() -> Unit>()
    private val resumeListeners = mutableListOf<() -> Unit>()
    private val permissionListeners =
        mutableListOf<(requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit>()
    private var activity: Activity? = null

    private var appContext: Context? = null

    /** Called by the host before any plug-in is created; a new context starts with no listeners. */
    fun setAppContext(context: Context) {
        appContext = context
        listOf(pauseListeners, resumeListeners, permissionListeners).forEach { it.clear() }
        activity = null
        (context as? Application)?.registerActivityLifecycleCallbacks(Lifecycle)
    }

    fun getAppContext(): Context? = appContext

    /** The activity last resumed, until it is destroyed. */
    fun getUniActivity(): Activity? = activity

    fun onAppActivityPause(callback: () -> Unit) {
        pauseListeners.add(callback)
    }

    fun onAppActivityResume(callback: () -> Unit) {
        resumeListeners.add(callback)
    }

    fun onAppActivityRequestPermissionsResult(
        callback: (requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit
    ) {
        permissionListeners.add(callback)
    }

    /** Called by the host from its activity's onRequestPermissionsResult. */
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionListeners.toList().forEach { it(requestCode, permissions, grantResults) }
    }

    fun getJavaClass(obj: Any): Class<*> = obj.javaClass

    private object Lifecycle : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(a: Activity) {
            activity = a
            resumeListeners.toList().forEach { it() }
        }

        override fun onActivityPaused(a: Activity) = pauseListeners.toList().forEach { it() }

        override fun onActivityDestroyed(a: Activity) {
            if (activity === a) activity = null
        }

        override fun onActivityCreated(a: Activity, state: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
    }
}
