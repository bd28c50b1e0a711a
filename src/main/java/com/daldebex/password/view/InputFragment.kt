/*
 * Provides a form for adding a password record. It inflates the input layout, focuses the name
 * field with the keyboard open, and wires three buttons. The app-picker button lists installed
 * non-system apps; picking one fills the name and stores that app's package name in a lateinit
 * field. The random button fills the password field. Saving validates the fields, builds a
 * Password, hands it to PasswordViewModel, navigates back and hides the keyboard.
 */
package com.daldebex.password.view

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.daldebex.password.MyApplication
import com.daldebex.password.R
import com.daldebex.password.logic.entity.Password
import com.daldebex.password.utils.KeyboardUtils
import com.daldebex.password.utils.getRandomPassword
import com.daldebex.password.utils.showToast

class InputFragment : Fragment() {

    // 所选应用的 PackageInfo.packageName
    private lateinit var appPackageName: String

    /**
     * The delegate scopes the view model to this fragment, so every call here reaches the same
     * instance.
     */
    private val passwordViewModel by viewModels<PasswordViewModel>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus is requested first so the keyboard opened on the next line types into the name
        // field.
        requireView().findViewById<EditText>(R.id.editTextName).requestFocus()
        KeyboardUtils.showKeyboard(requireView().findViewById<EditText>(R.id.editTextName))

        val editName = view.findViewById<EditText>(R.id.editTextName)
        requireView().findViewById<ImageButton>(R.id.buttonGetAppInfo).setOnClickListener {
            selectApp(it, editName)
        }
        requireView().findViewById<ImageButton>(R.id.buttonGetRandomPWD).setOnClickListener {
            // Each tap overwrites whatever is in the password field with a new value from
            // getRandomPassword.
            requireView().findViewById<EditText>(R.id.editTextPassword).setText(getRandomPassword())
        }
        requireView().findViewById<CircularProgressButton>(R.id.buttonSave).also {
            it.setOnClickListener {
                insertPassword(it)
            }
        }
    }

    private fun selectApp(view: View, editName: EditText) {

        val pm = MyApplication.context.packageManager
        val packages = pm.getInstalledPackages(0)

        val appInfo = ArrayList<Pair<String, String>>()

        for (packageInfo: PackageInfo in packages) {
            // The bitwise and yields 0 only when the FLAG_SYSTEM bit is clear, so only apps
            // without that bit reach the list.
            if ((packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Label and package stay paired, so two apps with the same label keep their own
                // package names.
                appInfo.add(packageInfo.applicationInfo.loadLabel(pm).toString() to packageInfo.packageName)
            }
        }
        // Sorted by label; the chosen index finds the package.
        appInfo.sortBy { it.first }
        // map keeps the sorted order, so dialog row i always matches appInfo[i].
        val appNames = appInfo.map { it.first }

        // show configures and displays the dialog; the list callback runs later on a tap, after
        // selectApp has returned.
        MaterialDialog(view.context).show {
            cornerRadius(16f)
            listItems(items = appNames) { _, index, text ->
                editName.setText(text)
                // Set only here, so a save without picking an app never sees it initialized.
                appPackageName = appInfo[index].second
            }
        }
    }

    // 保存前进行验证
    private fun insertPassword(v: View) {
        val name = requireView().findViewById<EditText>(R.id.editTextName).text.toString().trim()
        val account = requireView().findViewById<EditText>(R.id.editTextAccount).text.toString().trim()
        val password = requireView().findViewById<EditText>(R.id.editTextPassword).text.toString().trim()
        val type = requireView().findViewById<EditText>(R.id.editTextType).text.toString().trim()
        // appPackageName 在选择应用的时候初始化
        // 判断是否为空
        if (name.isBlank() || account.isBlank() || password.isBlank()) {
            // Type is not required and may be saved empty; trimming also means surrounding spaces
            // never reach the stored record.
            R.string.msg_empty.showToast()
        } else {
            // With no app picked the package name is stored as an empty string, never null.
            val newPassword =
                    if (!this::appPackageName.isInitialized) Password(name, account, password, type, "")
                    else Password(name, account, password, type, appPackageName)
            passwordViewModel.insertPassword(newPassword)
            // Navigation follows the insert call directly, without waiting on any result from it.
            findNavController().navigateUp()

            // 收起键盘
            KeyboardUtils.hideKeyboard(v)
        }
    }
}
