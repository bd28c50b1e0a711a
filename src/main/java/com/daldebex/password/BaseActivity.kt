/*
 * Base activity for the app: each instance registers itself with ActivityBox in onCreate and
 * removes itself in onDestroy. If the "switch_quit" preference is on at creation, it also listens
 * for ACTION_CLOSE_SYSTEM_DIALOGS, and that broadcast calls ActivityBox.finishAll.
 */
package com.daldebex.password

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.daldebex.password.utils.ActivityBox

open class BaseActivity : AppCompatActivity() {
    private lateinit var homeReceiver: HomeReceiver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityBox.addActivity(this)
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("switch_quit", false)) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            homeReceiver = HomeReceiver()
            registerReceiver(homeReceiver, filter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityBox.removeActivity(this)
        // homeReceiver is assigned only when "switch_quit" was true in onCreate, and reading an
        // unset lateinit property throws, so this check is required.
        if (::homeReceiver.isInitialized) {
            unregisterReceiver(homeReceiver)
        }
    }

    // Closes every open activity when the system dialogs are dismissed (e.g. home key)
    inner class HomeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ActivityBox.finishAll()
        }
    }
}
