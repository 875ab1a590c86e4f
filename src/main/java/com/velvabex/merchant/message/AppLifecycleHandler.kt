/*
 * Prints the activity's simple class name to standard output when it is created, resumed or
 * destroyed; start, pause, stop and state saving have empty bodies.
 */
package com.velvabex.merchant.message

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Logs each activity's lifecycle, registered once by VelvaBexApplication.
 */
object AppLifecycleHandler : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        println("activity created: ${activity.javaClass.simpleName}")
    }

    /**
     * The empty overrides are needed because the interface declares these callbacks abstract.
     */
    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        println("activity resumed: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        println("activity destroyed: ${activity.javaClass.simpleName}")
    }
}
