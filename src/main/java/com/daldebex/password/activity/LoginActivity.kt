/*
 * Lock screen that either sets up or checks a six-digit main password kept under "main_password"
 * in the private "password" preferences, where "not_set" means none exists yet. Keypad presses
 * build up the password field, and the OK handler then runs either the two-step set-and-confirm
 * flow or a comparison with the stored value. When the "finger_print" preference is on, changeType
 * switches the UI to fingerprint mode and start() begins an authentication that onPause cancels
 * through close(). Both paths end in onAuthenticated, which opens MainActivity.
 */
package com.daldebex.password.activity

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.view.View

import androidx.core.content.edit
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.preference.PreferenceManager

import com.afollestad.materialdialogs.MaterialDialog
import com.daldebex.password.BaseActivity
import com.daldebex.password.MyApplication
import com.daldebex.password.R
import com.daldebex.password.utils.FingerprintUtils
import com.daldebex.password.utils.showToast

import kotlinx.android.synthetic.main.activity_login.*

const val USE_FINGERPRINT = 2178
/**
 * These two codes are only used as selectors for changeType; any other value falls into its empty
 * else branch and changes nothing.
 */
const val USE_KEYBOARD = 2172

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Digits typed so far; addNumberToPassword stops appending at six, so this never grows longer.
     */
    private var password: String = ""
    /**
     * Holds the first entry during setup. It is reset to this same initial value after a mismatch
     * and is only compared once the first entry has replaced it.
     */
    private var passwordConfirm: String = "dsaasg"
    /**
     * False while the first setup entry is typed, true while the confirmation is typed.
     */
    private var inputTwice = false

    private val mFingerprintManagerCompat = FingerprintManagerCompat.from(this)
    /**
     * close() cancels whichever signal is current; start() swaps in a new one for each attempt,
     * because a cancelled signal stays cancelled.
     */
    private var mCancellationSignal = CancellationSignal()

    /**
     * onPause cancels scanning, so it is started again here on every return. On first launch this
     * runs after onCreate, and start() cancels the earlier attempt before beginning a new one.
     */
    override fun onResume() {
        super.onResume()
        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context)
                .getBoolean("finger_print", false)) {
            changeType(USE_FINGERPRINT)
        }
    }

    override fun onPause() {
        super.onPause()
        close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so that the layout uses it. An unknown name
        // leaves the theme unchanged.
        when (PreferenceManager.getDefaultSharedPreferences(this)
            .getString("theme", "blue")) {
            "blue" -> setTheme(R.style.AppTheme_NoActionBar)
            "pink" -> setTheme(R.style.AppThemePink_NoActionBar)
            "purple" -> setTheme(R.style.AppThemePurple_NoActionBar)
            "green" -> setTheme(R.style.AppThemeGreen_NoActionBar)
            "gray" -> setTheme(R.style.AppThemeGray_NoActionBar)
        }

        setContentView(R.layout.activity_login)

        val fingerPrint =
            PreferenceManager.getDefaultSharedPreferences(MyApplication.context)
                .getBoolean("finger_print", false)

        val shp = getSharedPreferences("password", Context.MODE_PRIVATE)

        val mainPassword = shp.getString("main_password", "not_set")

        // The dialog can't be dismissed without pressing the button, and that button stores "yes",
        // so the dialog is shown only until the user agrees once.
        if (shp.getString("use_hint", "no") == "no") {
            MaterialDialog(this).show {
                cancelable(false)
                cornerRadius(16f)
                message(R.string.msg_use_hint)
                positiveButton(R.string.buttonAgree) {
                    shp.edit {
                        putString("use_hint", "yes")
                    }
                }
            }
        }

        textViewHint.text =
            if (mainPassword == "not_set") getString(R.string.passwordSetHint)
            else getString(R.string.passwordInput)

        // During setup both mode switches are hidden and the keypad is shown, so a new password
        // can only be entered by keypad.
        if (mainPassword == "not_set") {
            useKeyboard.visibility = View.INVISIBLE
            useFingerprint.visibility = View.INVISIBLE
            numberKeyBoardCard.visibility = View.VISIBLE
            MaterialDialog(this).show {
                cancelable(false)
                cornerRadius(16f)
                message(R.string.msd_set_password)
                positiveButton(R.string.buttonAgree)
            }
        } else {
            // If fingerprint login is enabled it is tried first. changeType does nothing when the
            // device lacks support.
            if (fingerPrint) changeType(USE_FINGERPRINT)
            else {
                changeType(USE_KEYBOARD)
                // changeType(USE_KEYBOARD) makes the fingerprint button visible, so it is hidden
                // again here when fingerprint login is off.
                useFingerprint.visibility = View.INVISIBLE
            }
        }

        useKeyboard.setOnClickListener {
            changeType(USE_KEYBOARD)
        }

        useFingerprint.setOnClickListener {
            changeType(USE_FINGERPRINT)
        }

        // Setup example: typing 123456 and pressing OK saves it as passwordConfirm and clears the
        // input. Typing 123456 again and pressing OK stores it. Typing 123457 instead shows a
        // mismatch toast and restarts from the first entry.
        buttonOK.setOnClickListener {
            if (mainPassword == "not_set") {
                // The length is checked on both entries, so a short confirmation is rejected
                // before any comparison.
                if (password.length != 6) {
                    R.string.msg_length_short.showToast()
                } else if (!inputTwice) {
                    textViewHint.text = getString(R.string.msg_input_twice)
                    passwordConfirm = password
                    password = ""
                    textViewNumbers.text = ""
                    inputTwice = true
                } else {
                    if (passwordConfirm == password) {
                        shp.edit {
                            putString("main_password", password)
                        }
                        onAuthenticated()
                        // 重建为解锁界面，返回时须输入新设置的主密码
                        recreate()
                    } else {
                        R.string.msg_dif_input_password.showToast()
                        passwordConfirm = "dsaasg"
                        password = ""
                        textViewNumbers.text = ""
                        inputTwice = false
                        textViewHint.text = getString(R.string.passwordSetHint)
                    }
                }
            } else {
                // mainPassword was read once in onCreate, so this compares against the value that
                // was stored when the screen was created.
                if (password == mainPassword) {
                    onAuthenticated()
                } else {
                    R.string.msg_wrong_password.showToast()
                    clearInputPassword()
                }
            }
        }

        button0.setOnClickListener(this)
        button1.setOnClickListener(this)
        button2.setOnClickListener(this)
        button3.setOnClickListener(this)
        button4.setOnClickListener(this)
        button5.setOnClickListener(this)
        button6.setOnClickListener(this)
        button7.setOnClickListener(this)
        button8.setOnClickListener(this)
        button9.setOnClickListener(this)
        buttonClear.setOnClickListener(this)
    }

    private fun changeType(type: Int) {
        when (type) {
            USE_KEYBOARD -> {
                close()
                textViewHint.text = getText(R.string.passwordInput)
                useFingerprint.visibility = View.VISIBLE
                useKeyboard.visibility = View.INVISIBLE
                numberKeyBoardCard.visibility = View.VISIBLE
            }
            USE_FINGERPRINT -> {
                // Without fingerprint support nothing changes, and the current mode stays on
                // screen.
                if (FingerprintUtils.isSupportFingerprint()) {
                    textViewHint.text = getText(R.string.passwordInputWithFinger)
                    numberKeyBoardCard.visibility = View.GONE
                    useFingerprint.visibility = View.INVISIBLE
                    useKeyboard.visibility = View.VISIBLE
                    start()
                }
            }
            else -> {
            }
        }
    }

    private fun start() {
        // 每次使用前先取消上一次的验证，再换一个新的取消信号
        close()
        mCancellationSignal = CancellationSignal()
        // No crypto object is passed, so success only shows that an enrolled fingerprint matched.
        // Flags 0 and a null handler use the defaults.
        mFingerprintManagerCompat.authenticate(null, 0, mCancellationSignal, object : FingerprintManagerCompat.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onAuthenticated()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // A non-matching finger doesn't end the scan. The toast only asks for another try.
                R.string.msg_verifi_again.showToast()
            }

            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
                super.onAuthenticationError(errMsgId, errString)
                // Only lockout produces a message. Other errors end silently, including the
                // cancellation caused by close().
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    R.string.msg_fail_time_to_much.showToast()
                }
            }
        }, null)
    }

    private fun close() {
        mCancellationSignal.cancel()
    }

    /**
     * Called from both the keypad and fingerprint paths. It starts MainActivity without finishing
     * this activity.
     */
    fun onAuthenticated() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }


    /**
     * Digit buttons append their digit; Clear wipes the current input.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button0 -> addNumberToPassword("0")
            R.id.button1 -> addNumberToPassword("1")
            R.id.button2 -> addNumberToPassword("2")
            R.id.button3 -> addNumberToPassword("3")
            R.id.button4 -> addNumberToPassword("4")
            R.id.button5 -> addNumberToPassword("5")
            R.id.button6 -> addNumberToPassword("6")
            R.id.button7 -> addNumberToPassword("7")
            R.id.button8 -> addNumberToPassword("8")
            R.id.button9 -> addNumberToPassword("9")
            R.id.buttonClear -> clearInputPassword()
            else -> {
            }
        }
    }

    /**
     * Presses beyond six digits are ignored. The display shows one asterisk per digit, so after 1,
     * 2, 3 it reads ***.
     */
    private fun addNumberToPassword(number: String) {
        if (password.length < 6) {
            password += number
            textViewNumbers.text = "*".repeat(password.length)
        }
    }

    /**
     * Used by Clear and after a wrong password. It doesn't reset inputTwice or passwordConfirm, so
     * setup stays on whichever step it was on.
     */
    private fun clearInputPassword() {
        password = ""
        textViewNumbers.text = ""
    }
}
