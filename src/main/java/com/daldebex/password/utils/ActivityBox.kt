package com.daldebex.password.utils

import android.app.Activity

/**
 * Every open screen, so that settings can re-create them and the app can close them all at once.
 */
object ActivityBox {
    val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAll() {
        // finish() leaves this list unchanged; screens leave it only through removeActivity.
        for (activity in activities) {
            if (!activity.isFinishing) activity.finish()
        }
    }
}
