/*
 * Exercises the main list screen and the settings screen under Robolectric, against the real
 * repository. The tests cover card rendering and colours, adding, editing, swipe delete with undo,
 * clipboard copying and its timed clearing, and search. They also cover back handling, encrypted
 * backup and import, and the theme and switch settings. Entries are written through a
 * PasswordRepository before the screen is launched, so its LiveData loads them. Helpers lay out
 * the RecyclerView by hand to read its cards, run the main looper so posted work finishes, and
 * answer document requests with activity results. Backup files are checked by decrypting them with
 * AESUtils and the seeded master password.
 */
package com.daldebex.password

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.daldebex.password.activity.LoginActivity
import com.daldebex.password.activity.MainActivity
import com.daldebex.password.activity.SettingsActivity
import com.daldebex.password.logic.PasswordRepository
import com.daldebex.password.logic.entity.Password
import com.daldebex.password.utils.AESUtils
import com.daldebex.password.utils.ActivityBox
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Writes made through this repository reload the lists the screen observes, through the
     * repository's shared set.
     */
    private val repository = PasswordRepository()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)

    /**
     * insertPassword sets the id on the returned entry, so tests can later find it by id. The
     * remark is left empty.
     */
    private fun save(appName: String, account: String, password: String, packageName: String = "") =
        Password(appName, account, password, "", packageName).also { repository.insertPassword(it) }

    /**
     * observeForever makes the LiveData active, which loads it synchronously, so value is already
     * set when this returns.
     */
    private fun stored(): List<Password> {
        val live = repository.getAllPasswords()
        live.observeForever {}
        return live.value!!
    }

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idles the main looper, so work the activity posts during setup has run before the test
        // reads its views.
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.cards(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // Without a window the list has no size. Measuring it and laying it out at 320 x 2000
        // pixels makes it create child views for the rows that fit.
        list.measure(0, 0)
        list.layout(0, 0, 320, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun clipText() = clipboard.primaryClip!!.getItemAt(0).text.toString()

    private fun clearedLater() {
        // Advances the main looper 31 seconds, past the 30-second CLIPBOARD_CLEAR_DELAY, so the
        // delayed clear has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("", clipText())
    }

    @Test
    fun theListShowsCardsWithTheAppIconColourOrTheThemeColour() {
        // A solid single-colour bitmap gives Palette a vibrant swatch to compare the card colour
        // against.
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(230, 30, 40)) }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.mail"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.mail" }
        })
        // The installed package gets this icon, so the card for its entry can take its colour from
        // the icon.
        shadowOf(context.packageManager).setUnbadgedApplicationIcon("com.example.mail", BitmapDrawable(context.resources, icon))
        val empty = launch()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.flag_empty).visibility)
        // FLAG_SECURE is set by default, which keeps the screen out of screenshots.
        assertTrue(empty.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        save("Mail", "me@example.com", "secret1", "com.example.mail")
        save("Bank", "12345", "secret2")
        save("Gone", "me", "secret3", "com.example.gone")
        // The entries are saved in the order Mail, Bank, Gone, so the cards show Gone first.
        // Gone's package is not installed, and its card is expected to have no imageApp view.
        val all = launch().cards()
        assertEquals("Gone", all[0].text(R.id.textViewApp))
        assertTrue(all[0].findViewById<View>(R.id.imageApp) == null)
        val cards = all.drop(1)
        // Bank has no package and takes the theme colour. Mail takes the vibrant swatch of its app
        // icon.
        assertEquals(listOf("Bank", "Mail"), cards.map { it.text(R.id.textViewApp) })
        assertEquals("12345", cards[0].text(R.id.textViewAccount))
        assertEquals(ContextCompat.getColor(context, R.color.themeColor),
            cards[0].findViewById<CardView>(R.id.card_view).cardBackgroundColor.defaultColor)
        assertEquals(Palette.from(icon).generate().vibrantSwatch!!.rgb,
            cards[1].findViewById<CardView>(R.id.card_view).cardBackgroundColor.defaultColor)
        assertTrue(cards[1].findViewById<android.widget.ImageView>(R.id.imageApp).drawable != null)
    }

    @Test
    fun addPicksAnAppFillsARandomPasswordAndSaves() {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            // nonLocalizedLabel gives the name the app picker shows.
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; nonLocalizedLabel = "Chat" }
        })
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.system"
            // Flagged as a system app, so it must not appear in the picker.
            applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM; nonLocalizedLabel = "System" }
        })
        val activity = launch()
        activity.findViewById<View>(R.id.fabAdd).performClick()
        idle()
        activity.findViewById<View>(R.id.buttonGetAppInfo).performClick()
        idle()
        val apps = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // The dialog's list is laid out by hand, for the same reason as in cards().
        apps.layout(0, 0, 320, 1000)
        val items = (0 until apps.childCount).map { apps.getChildAt(it) }
        assertTrue(items.none { it.text(R.id.md_title) == "System" })
        // Picking Chat fills the name field. The chosen package name is expected in the saved
        // entry below.
        items.first { it.text(R.id.md_title) == "Chat" }.performClick()
        assertEquals("Chat", activity.findViewById<EditText>(R.id.editTextName).text.toString())

        val password = activity.findViewById<EditText>(R.id.editTextPassword)
        activity.findViewById<View>(R.id.buttonGetRandomPWD).performClick()
        val first = password.text.toString()
        // Two presses must produce two different, non-empty passwords.
        activity.findViewById<View>(R.id.buttonGetRandomPWD).performClick()
        assertTrue(first.isNotEmpty() && first != password.text.toString())

        activity.findViewById<View>(R.id.buttonSave).performClick()
        // With the account and type fields still empty, saving is refused with msg_empty and
        // nothing is stored.
        assertEquals(context.getString(R.string.msg_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
        activity.findViewById<EditText>(R.id.editTextAccount).setText("me")
        activity.findViewById<EditText>(R.id.editTextType).setText("social")
        activity.findViewById<View>(R.id.buttonSave).performClick()
        idle()
        val saved = stored().single()
        // The Type field's text goes into remark, and the picked app's package goes into
        // packageName.
        assertEquals(listOf("Chat", "me", password.text.toString(), "social", "com.example.chat"),
            listOf(saved.appName, saved.account, saved.password, saved.remark, saved.packageName))
        assertEquals(listOf("Chat"), activity.cards().map { it.text(R.id.textViewApp) })
    }

    @Test
    fun editCopiesAndUpdatesTheSameEntry() {
        save("Bank", "12345", "secret2")
        val mail = save("Mail", "me@example.com", "secret1")
        val activity = launch()
        // Mail was saved last, so it is the first card. Clicking it opens a dialog holding its
        // fields.
        activity.cards()[0].performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("secret1", dialog.findViewById<EditText>(R.id.editTextHomePassword).text.toString())
        dialog.findViewById<View>(R.id.buttonCopyAccount).performClick()
        assertEquals("me@example.com", clipText())
        dialog.findViewById<View>(R.id.buttonCopyPassword).performClick()
        assertEquals("secret1", clipText())
        // Each copy replaces the clipboard text, and the clear 31 seconds later empties it.
        clearedLater()
        dialog.findViewById<EditText>(R.id.editTextHomeAccount).setText("new@example.com")
        // The positive button writes the edit back to the same row. Two entries remain, and Mail's
        // id now carries the new account.
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertEquals(2, stored().size)
        val edited = stored().first { it.id == mail.id }
        assertEquals(listOf("Mail", "new@example.com", "secret1"), listOf(edited.appName, edited.account, edited.password))
        assertEquals("new@example.com", activity.cards()[0].text(R.id.textViewAccount))
    }

    @Test
    fun swipeDeletesAndUndoPutsTheEntryBack() {
        save("Bank", "12345", "secret2")
        save("Mail", "me@example.com", "secret1")
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val card = activity.cards()[0]
        // ItemTouchHelper keeps its callback in a private field, read here by reflection so a
        // swipe can be fired without touch events. The helper is the list's first item decoration.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        // A swipe toward the end deletes the entry at once and offers undo in a snackbar.
        swipe.onSwiped(list.getChildViewHolder(card), ItemTouchHelper.END)
        idle()
        assertEquals(listOf("Bank"), stored().map { it.appName })
        assertEquals(listOf("Bank"), activity.cards().map { it.text(R.id.textViewApp) })
        // Undo inserts the entry again. Because insertPassword keeps a nonzero id, Mail returns
        // above Bank.
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        assertEquals(listOf("Mail", "Bank"), activity.cards().map { it.text(R.id.textViewApp) })
    }

    @Test
    fun longPressCopiesThePassword() {
        save("Bank", "12345", "secret2")
        save("Mail", "me@example.com", "secret1")
        val activity = launch()
        // cards()[1] is Bank, the older entry.
        activity.cards()[1].performLongClick()
        assertEquals("secret2", clipText())
        clearedLater()
        // Adding Shop while the screen is open reloads the list to Shop, Mail, Bank. A long press
        // on the third card must still copy Bank's password, so card positions follow the reloaded
        // list.
        save("Shop", "you", "secret3")
        idle()
        activity.cards()[2].performLongClick()
        assertEquals("secret2", clipText())
    }

    private fun MainActivity.searchView() =
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_search).actionView as SearchView

    @Test
    fun searchFiltersByAppName() {
        save("Bank", "12345", "secret2")
        save("Mail", "me@example.com", "secret1")
        save("Webmail", "you", "secret3")
        val activity = launch()
        val search = activity.searchView()
        // "mail" matches both Mail and Webmail, since SQLite LIKE ignores ASCII case. They are
        // listed newest first. An empty query shows all three entries again.
        search.setQuery("mail", false)
        idle()
        assertEquals(listOf("Webmail", "Mail"), activity.cards().map { it.text(R.id.textViewApp) })
        search.setQuery("", false)
        idle()
        assertEquals(3, activity.cards().size)
    }

    @Test
    fun backTwiceClosesTheApp() {
        val activity = launch()
        // The first back press only toasts. A second press finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(context.getString(R.string.msg_back_twice), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun setMasterPassword() =
        context.getSharedPreferences("password", Context.MODE_PRIVATE).edit().putString("main_password", "123456").commit()

    /**
     * Fires a toolbar menu action directly by its id, without opening the overflow.
     */
    private fun MainActivity.menu(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    private fun Dialog.click(text: String) {
        val found = ArrayList<View>()
        // Finds the view in the dialog that shows exactly this text. single() fails when none or
        // several match.
        window!!.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        idle()
    }

    /** Actions > [item] > agree; the request that DisplayFragment then sends. */
    private fun MainActivity.action(item: Int): Intent {
        menu(R.id.action_actions)
        idle()
        ShadowDialog.getLatestDialog().click(getString(item))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The request is read so that the test can check its action and answer it with deliver.
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    private fun MainActivity.deliver(request: Intent, file: File) {
        // Answers the request with a file URI, as if the user had picked that document.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun backupWritesEncryptedEntriesThatImportReadsBack() {
        setMasterPassword()
        // The remark holds a percent sign, a comma and a newline, which the backup must escape.
        repository.insertPassword(Password("Bank", "12345", "secret2", "50%, old\nkey", ""))
        save("Mail", "me@example.com", "secret1", context.packageName)
        val activity = launch()
        val file = File(context.filesDir, "backup.txt")
        val create = activity.action(R.string.action_backup)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        activity.deliver(create, file)
        // The file is encrypted, so none of the stored passwords appears in its text.
        assertTrue(!file.readText().contains("secret"))
        // Decrypted, each entry is one line of five comma-separated fields, oldest first. In the
        // remark, % becomes %25, the comma %2C and the newline %0A, so no field holds a separator.
        assertEquals("Bank,12345,secret2,50%25%2C old%0Akey,\nMail,me@example.com,secret1,,${context.packageName}\n",
            AESUtils.DeCode(file.readText(), "123456"))

        // The table is emptied before the import, so the cards can only come from the file.
        stored().forEach { repository.deletePassword(it) }
        val pick = activity.action(R.string.action_import)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        activity.deliver(pick, file)
        assertEquals(listOf("Mail", "Bank"), activity.cards().map { it.text(R.id.textViewApp) })
        // The imported entries show newest first again: Mail, then Bank with its remark decoded
        // back to the original text.
        assertEquals(context.packageName, stored()[0].packageName)
        assertEquals("50%, old\nkey", stored()[1].remark)
    }

    @Test
    fun backupWhileSearchingKeepsEveryEntry() {
        setMasterPassword()
        save("Bank", "12345", "secret2")
        save("Mail", "me@example.com", "secret1")
        val activity = launch()
        activity.searchView().setQuery("mail", false)
        idle()
        val file = File(context.filesDir, "backup.txt")
        activity.deliver(activity.action(R.string.action_backup), file)
        // Both entries are written although the search shows only Mail, so the backup covers the
        // whole table.
        assertEquals("Bank,12345,secret2,,\nMail,me@example.com,secret1,,\n", AESUtils.DeCode(file.readText(), "123456"))
    }

    @Test
    fun importOfAnotherPasswordsFileInsertsNothing() {
        setMasterPassword()
        val file = File(context.filesDir, "other.txt")
        // A file encrypted with another password does not decrypt, so the import toasts
        // msg_dif_password and inserts nothing.
        file.writeText(AESUtils.EnCode("Bank,12345,secret2,,\n", "654321"))
        val activity = launch()
        activity.deliver(activity.action(R.string.action_import), file)
        assertEquals(context.getString(R.string.msg_dif_password), ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun backupWithoutAMasterPasswordWritesNothing() {
        save("Bank", "12345", "secret2")
        val activity = launch()
        val file = File(context.filesDir, "backup.txt")
        activity.deliver(activity.action(R.string.action_backup), file)
        // With no master password in preferences, the backup toasts an error and never creates the
        // file.
        assertEquals(context.getString(R.string.msg_get_password_error), ShadowToast.getTextOfLatestToast())
        assertTrue(!file.exists())
    }

    private fun MainActivity.settings(): SettingsActivity {
        menu(R.id.action_settings)
        // The intent that the menu started is used to build the settings activity, as the system
        // would.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
    }

    private fun SettingsActivity.preference(key: String) =
        (supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat).findPreference<Preference>(key)!!

    @Test
    fun aNewThemeRecreatesTheOpenScreensButTheLogin() {
        // ActivityBox is a process-wide object, so it is cleared to hold only the screens this
        // test opens.
        ActivityBox.activities.clear()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val main = launch()
        val settings = main.settings()
        val theme = settings.preference("theme") as ListPreference
        // callChangeListener runs the preference's listener as a user's choice would, and the
        // value is stored only when the listener accepts it.
        if (theme.callChangeListener("pink")) theme.value = "pink"
        // The main and settings screens are finished and started again, while the login screen is
        // left open.
        assertTrue(main.isFinishing && settings.isFinishing && !login.isFinishing)
        val restarted = shadowOf(context as Application)
        assertEquals(setOf(MainActivity::class.java.name, SettingsActivity::class.java.name),
            setOf(restarted.nextStartedActivity, restarted.nextStartedActivity).map { it.component!!.className }.toSet())
        val pink = launch().findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable
        // A screen launched afterwards has the pink theme's toolbar colour.
        assertEquals(Color.parseColor("#D81B60"), pink.color)
    }

    @Test
    fun switchesToastAndTakeEffectOnTheNextScreens() {
        val settings = launch().settings()
        // Turning off the screenshot switch toasts that the change applies later. The next screen
        // is expected to lack FLAG_SECURE.
        settings.preference("switch_screenshot").performClick()
        assertEquals(context.getString(R.string.msg_settings_change), ShadowToast.getTextOfLatestToast())
        assertTrue(launch().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)

        // Resetting the toasts makes sure the next assertion sees the second switch's toast, not
        // the first one.
        ShadowToast.reset()
        settings.preference("switch_quit").performClick()
        assertEquals(context.getString(R.string.msg_settings_change), ShadowToast.getTextOfLatestToast())
        val main = launch()
        val second = main.settings()
        // With switch_quit turned on, this broadcast is expected to finish every open screen.
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        idle()
        assertTrue(main.isFinishing && second.isFinishing)
    }

    @Test
    fun aboutOpensADialogAndUpClosesSettings() {
        val settings = launch().settings()
        settings.preference("about_detail").performClick()
        val about = ShadowDialog.getLatestDialog()
        // Clicking the card text in the about dialog must find exactly one view.
        about.click(context.getString(R.string.card_content))
        // The up button, android.R.id.home, finishes the settings screen.
        settings.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(settings.isFinishing)
    }
}
