/*
 * Screen opened after unlocking. It sets FLAG_SECURE, which blocks screenshots and screen
 * recording of the window, unless the "switch_screenshot" preference is off (it defaults to on).
 * It then applies the chosen theme and inflates content_main.
 */
package com.daldebex.password.activity

import android.os.Bundle
import android.view.WindowManager

import androidx.preference.PreferenceManager

import com.daldebex.password.BaseActivity
import com.daldebex.password.R

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("switch_screenshot", true)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        // The theme is applied before setContentView so the layout uses it. The name-to-style
        // mapping is the same as in LoginActivity.
        when (PreferenceManager.getDefaultSharedPreferences(this)
            .getString("theme", "blue")) {
            "blue" -> setTheme(R.style.AppTheme_NoActionBar)
            "pink" -> setTheme(R.style.AppThemePink_NoActionBar)
            "purple" -> setTheme(R.style.AppThemePurple_NoActionBar)
            "green" -> setTheme(R.style.AppThemeGreen_NoActionBar)
            "gray" -> setTheme(R.style.AppThemeGray_NoActionBar)
        }
        setContentView(R.layout.content_main)
    }
}
