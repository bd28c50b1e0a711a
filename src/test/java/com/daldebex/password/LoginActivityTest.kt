/*
 * Drives the lock screen under Robolectric by clicking its on-screen digit keys. The tests cover
 * first-run setup of the master password with two matching entries, a mismatched second entry,
 * keypad unlock and fingerprint unlock. Results are read back from the "password" shared
 * preferences, from the hint and input text views and from the activity the login screen starts.
 * Tests that need an existing password write it into preferences before the activity is built.
 */
package com.daldebex.password

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.daldebex.password.activity.LoginActivity
import com.daldebex.password.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The preferences file in which the tests look up and seed main_password and use_hint.
     */
    private val shp = context.getSharedPreferences("password", Context.MODE_PRIVATE)
    /**
     * Indexed by digit value, so keys[3] is the id of the 3 key.
     */
    private val keys = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)

    private fun LoginActivity.enter(digits: String) {
        // Each character is mapped to its key by subtracting '0': '7' - '0' = 7. The OK key then
        // submits what was typed.
        digits.forEach { findViewById<View>(keys[it - '0']).performClick() }
        findViewById<View>(R.id.buttonOK).performClick()
    }

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * True only when the next started activity recorded on the shadow is MainActivity. Reading it
     * takes it off the shadow's queue.
     */
    private fun opened(activity: LoginActivity) =
        shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun firstRunSetsTheMasterPasswordAfterTheHintDialogs() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With empty preferences, two dialogs are shown at start. Pressing the first one's
        // positive button is expected to store use_hint = yes.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        (ShadowDialog.getShownDialogs()[0] as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("yes", shp.getString("use_hint", "no"))
        assertEquals(activity.getString(R.string.passwordSetHint), activity.text(R.id.textViewHint))

        // Three digits are rejected with a too-short toast. Clear empties the input before the
        // next try.
        activity.enter("123")
        assertEquals(activity.getString(R.string.msg_length_short), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.buttonClear).performClick()
        activity.enter("1234567")
        assertEquals(activity.getString(R.string.msg_input_twice), activity.text(R.id.textViewHint))
        // After the first entry is accepted, a single key press shows one mask character instead
        // of the digit.
        activity.findViewById<View>(R.id.button7).performClick()
        assertEquals("*", activity.text(R.id.textViewNumbers))
        activity.findViewById<View>(R.id.buttonClear).performClick()
        // After clearing, entering 123456 is expected to save it as the master password and open
        // the main screen.
        activity.enter("123456")
        assertEquals("123456", shp.getString("main_password", null))
        assertEquals(true, opened(activity))
    }

    @Test
    fun theLoginLeftBehindAfterSetupAsksForTheNewPassword() {
        // setup() brings the activity to resumed. The controller is kept so the same instance can
        // be cycled through its lifecycle later.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().enter("123456")
        controller.get().enter("123456")
        // Runs the work posted to the main thread, so everything the completed setup queued has
        // finished before the lifecycle cycle.
        shadowOf(Looper.getMainLooper()).idle()
        // Stops and restarts the same instance, as when the user returns to a login screen left
        // behind in the back stack.
        controller.pause().stop().restart().start().resume()
        val activity = controller.get()
        activity.findViewById<View>(R.id.buttonClear).performClick()
        activity.enter("654321")
        activity.enter("654321")
        // The saved password stays 123456 and the hint asks for input, so the revisited screen
        // checks the password rather than setting a new one.
        assertEquals("123456", shp.getString("main_password", null))
        assertEquals(activity.getString(R.string.passwordInput), activity.text(R.id.textViewHint))
    }

    @Test
    fun aDifferentSecondEntryStartsOver() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.enter("123456")
        activity.enter("654321")
        // A second entry that differs toasts an error and returns to the first-entry hint. The
        // next two matching entries are then saved.
        assertEquals(activity.getString(R.string.msg_dif_input_password), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.passwordSetHint), activity.text(R.id.textViewHint))
        activity.enter("654321")
        activity.enter("654321")
        assertEquals("654321", shp.getString("main_password", null))
    }

    @Test
    fun unlockWithTheKeypad() {
        // commit writes synchronously, so the values are in place before setup reads them.
        // use_hint is seeded as yes, the value the first-run dialog leaves.
        shp.edit().putString("main_password", "246810").putString("use_hint", "yes").commit()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Without fingerprint support the fingerprint option stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.useFingerprint).visibility)
        activity.enter("111111")
        assertEquals(activity.getString(R.string.msg_wrong_password), ShadowToast.getTextOfLatestToast())
        // A wrong entry toasts, empties the input and starts nothing.
        assertEquals("", activity.text(R.id.textViewNumbers))
        assertEquals(false, opened(activity))
        activity.enter("246810")
        assertEquals(true, opened(activity))
    }

    @Test
    fun unlockWithTheFingerprint() {
        shp.edit().putString("main_password", "246810").putString("use_hint", "yes").commit()
        // finger_print is kept in the default preferences, not in the password file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("finger_print", true).commit()
        // The system feature, the detected hardware and one enrolled finger are all faked.
        // FingerprintUtils.isSupportFingerprint checks the last two through the compat manager.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprint: ShadowFingerprintManager = Shadow.extract(context.getSystemService(FingerprintManager::class.java))
        fingerprint.setIsHardwareDetected(true)
        fingerprint.setDefaultFingerprints(1)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With fingerprint enabled and supported, the keypad card is hidden at start.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.numberKeyBoardCard).visibility)
        // A failed scan toasts a retry message. A successful scan opens the main screen.
        fingerprint.authenticationFails()
        assertEquals(activity.getString(R.string.msg_verifi_again), ShadowToast.getTextOfLatestToast())
        fingerprint.authenticationSucceeds()
        assertEquals(true, opened(activity))

        // useKeyboard brings the keypad back, along with its input hint.
        activity.findViewById<View>(R.id.useKeyboard).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.numberKeyBoardCard).visibility)
        assertEquals(activity.getString(R.string.passwordInput), activity.text(R.id.textViewHint))
    }
}
