/*
 * Hosts the settings screen: it applies the saved colour theme, inflates the layout and places a
 * preference fragment in its container. The fragment loads its entries from an XML resource and
 * attaches a listener to several of them. Two switches show a toast when they change, and an about
 * entry opens a dialog. The theme list reopens the screens tracked by ActivityBox. Each change
 * listener returns true, so the preference library stores the new value.
 */
package com.daldebex.password.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.daldebex.password.BaseActivity
import com.daldebex.password.R
import com.daldebex.password.utils.ActivityBox
import com.daldebex.password.utils.showToast

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is chosen before setContentView so the inflated views use it; a stored value
        // other than the five listed leaves the activity's default theme in place.
        when (PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "blue")) {
            "blue" -> setTheme(R.style.AppTheme)
            "green" -> setTheme(R.style.AppThemeGreen)
            "purple" -> setTheme(R.style.AppThemePurple)
            "pink" -> setTheme(R.style.AppThemePink)
            "gray" -> setTheme(R.style.AppThemeGray)
        }

        setContentView(R.layout.settings_activity)

        // replace leaves exactly one fragment in the container, including when onCreate runs again
        // after the activity is recreated.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes this screen, and the event is still passed to the superclass, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            // The toast only tells the user about the change; returning true lets the switch keep
            // its new state.
            findPreference<SwitchPreferenceCompat>("switch_screenshot")?.setOnPreferenceChangeListener { _, _ ->
                R.string.msg_settings_change.showToast()
                true
            }

            findPreference<SwitchPreferenceCompat>("switch_quit")?.setOnPreferenceChangeListener { _, _ ->
                R.string.msg_settings_change.showToast()
                true
            }

            // Opens a dialog with a fixed title and the card_content text; returning true marks
            // the click as handled.
            findPreference<Preference>("about_detail")?.setOnPreferenceClickListener {
                MaterialDialog(requireContext())
                    .title(text = "关于软件")
                    .message(R.string.card_content)
                    .cornerRadius(16f)
                    .show()
                true
            }

            // Restart every open activity except the login screen so the new theme applies
            findPreference<ListPreference>("theme")?.setOnPreferenceChangeListener { _, _ ->
                val iterator = ActivityBox.activities.iterator()
                while (iterator.hasNext()) {
                    val activity = iterator.next()
                    // Each activity that is not LoginActivity is relaunched as a fresh instance of
                    // its own class and the old one is finished, so the new instance runs onCreate
                    // again.
                    if (activity !is LoginActivity) {
                        val intent = Intent(activity, activity::class.java)
                        startActivity(intent)
                        activity.overridePendingTransition(R.anim.start_anim, R.anim.out_anim)
                        activity.finish()
                    }
                }
                true
            }
        }
    }
}
