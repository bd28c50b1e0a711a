/*
 * Shows the saved password entries in a list, with search, swipe-to-delete with undo, copy on long
 * press, and encrypted backup and import through the system document picker. onViewCreated binds
 * the adapter to the view model's allPassword LiveData. The search listener replaces
 * passwordListLive with a filtered query, and both swipe and long press look up positions in
 * whichever list is current. Backup and import start from the bottom sheet and pass through a
 * confirmation dialog. They then launch a document intent with a request code, and
 * onActivityResult hands the returned Uri to alterDocument or importPasswordForFile. Both read the
 * main password from the "password" shared preferences and stop with a toast while it is still
 * "not_set".
 */
package com.daldebex.password.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.daldebex.password.MyApplication
import com.daldebex.password.R
import com.daldebex.password.activity.SettingsActivity
import com.daldebex.password.adapter.MyAdapter
import com.daldebex.password.logic.entity.Password
import com.daldebex.password.utils.ActivityBox
import com.daldebex.password.utils.AESUtils
import com.daldebex.password.utils.clearAfter
import com.daldebex.password.utils.copyToClipboard
import com.daldebex.password.utils.showSnackBar
import com.daldebex.password.utils.showToast
import com.kennyc.bottomsheet.BottomSheetListener
import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment
import kotlinx.android.synthetic.main.fragment_display.*
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Request codes that onActivityResult uses to tell an import pick from a backup creation. They
 * only need to differ from each other.
 */
const val PICK_FILE = 234
const val WRITE_REQUEST_CODE = 43

class DisplayFragment : Fragment(), BottomSheetListener {

    /**
     * Time of the last back press that showed the exit hint. Because it starts at 0, the first
     * press only shows the toast.
     */
    private var firstPressedTime: Long = 0
    private val passwordViewModel: PasswordViewModel by viewModels()
    private lateinit var adapter: MyAdapter
    /**
     * Set just before a swipe delete so that the observer skips its scroll for the change this
     * causes. The observer resets it on its next emission.
     */
    var undoAction = false
    /**
     * The list currently observed: all entries at first, then the search result once the query
     * text changes. Swipe and long-press positions are indexed into it.
     */
    private lateinit var passwordListLive: LiveData<List<Password>>

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_display, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 响应顶部菜单
        setHasOptionsMenu(true)
        val appCompatActivity = requireActivity() as AppCompatActivity
        // The toolbar must be the support action bar for the menu from onCreateOptionsMenu to
        // appear on it.
        appCompatActivity.setSupportActionBar(requireView().findViewById(R.id.toolbar))

        // 双击退出
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            // A second press within 2000 ms of the hint closes every activity through ActivityBox.
            // For example, presses at 0 and 1500 ms exit, while at 0 and 2500 ms the second press
            // shows the hint again and restarts the window.
            if (System.currentTimeMillis() - firstPressedTime < 2000) {
                ActivityBox.finishAll()
            } else {
                R.string.msg_back_twice.showToast()
                firstPressedTime = System.currentTimeMillis()
            }
        }

        val layoutManager = LinearLayoutManager(MyApplication.context)
        recyclerView.layoutManager = layoutManager
        adapter = MyAdapter(passwordViewModel)
        recyclerView.adapter = adapter


        // Kept in the field so that the search listener can later remove these observers.
        passwordListLive = passwordViewModel.allPassword
        passwordListLive.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                recyclerView.visibility = View.VISIBLE
                flag_empty.visibility = View.INVISIBLE
            } else {
                recyclerView.visibility = View.INVISIBLE
                flag_empty.visibility = View.VISIBLE
            }
            // itemCount still holds the old size here because submitList comes after. A change in
            // size, such as a new entry, scrolls up 200 px unless it came from a swipe delete.
            if (adapter.itemCount != it.size && !undoAction) {
                recyclerView.smoothScrollBy(0, -200)
            }
            undoAction = false
            adapter.submitList(it)
        })

        // 为每一个View添加点击事件监听器
        adapter.setOnItemClickListener(object : MyAdapter.OnItemClickListener {
            override fun onItemLongClick(view: View, pos: Int) {
                // Null-safe, so a press before the list has loaded copies nothing.
                passwordListLive.value?.get(pos)?.let { password ->
                    copyToClipboard(password.password)
                }
                clearAfter()
            }
        })

        // 处理滑动删除事件
        val itemTouchHelper = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.END or ItemTouchHelper.START) {
            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                // Reordering is off; the drag flags passed above are 0 as well.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition matches the holder to its index in passwordListLive.
                val position = viewHolder.adapterPosition
                val passwordToDelete = passwordListLive.value?.get(position)
                passwordToDelete?.let {
                    // The flag goes up before the delete so that the emission it triggers does not
                    // scroll.
                    undoAction = true
                    passwordViewModel.deletePassword(it)
                }
                // Undo re-inserts the same Password object that was captured before deletion.
                showSnackBar(view, R.string.msg_undo_delete, R.string.buttonUndo, 0) {
                    passwordToDelete?.let { passwordViewModel.insertPassword(it) }
                }
            }
        }

        // 绑定滑动删除事件的监听器
        ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView)
        fabAdd.setOnClickListener {
            findNavController().navigate(R.id.action_FirstFragment_to_inputFragment)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu, menu)

        val searchItem = menu.findItem(R.id.app_bar_search)
        val searchView = searchItem.actionView as SearchView
        // Lets the search field stretch across the whole toolbar.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // trim drops spaces and control characters at both ends, and the text is wrapped
                // in %, so " git " becomes "%git%".
                val pathPattern = "%" + newText.trim { it <= ' ' } + "%"
                // Old observers are removed first so that the previous query does not keep
                // submitting to the adapter. The new observer only submits the list; it does not
                // toggle the empty flag or scroll.
                passwordListLive.removeObservers(viewLifecycleOwner)
                passwordListLive = passwordViewModel.findPassword(pathPattern)
                passwordListLive.observe(viewLifecycleOwner, Observer {
                    adapter.submitList(it)
                })
                return true
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        when (requestCode) {
            // A cancelled picker or a result without a Uri is ignored.
            WRITE_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                resultData?.data?.also { uri ->
                    alterDocument(uri)
                }
            }
            PICK_FILE -> if (resultCode == Activity.RESULT_OK) {
                resultData?.data?.also { uri ->
                    importPasswordForFile(uri)
                }
            }
        }
    }

    private fun alterDocument(uri: Uri) {
        try {
            var string = ""
            // 备份全部条目，而不是搜索后显示的部分
            val observer = Observer<List<Password>> {}
            // observeForever makes allPassword active so its value can be read outside the view
            // lifecycle. The observer is removed right after the read.
            val allPasswordLive = passwordViewModel.allPassword.apply { observeForever(observer) }
            // Entries are written in reverse list order, one per line, as five escaped fields
            // separated by commas.
            allPasswordLive.value?.asReversed()?.forEach {
                string += it.appName.escape() + "," + it.account.escape() + "," + it.password.escape() + "," + it.remark.escape() + "," + it.packageName.escape() + "\n"
            }
            allPasswordLive.removeObserver(observer)
            val sp = MyApplication.context.getSharedPreferences("password", Context.MODE_PRIVATE)


            val inputPassword: String? = sp.getString("main_password", "not_set")
            if (inputPassword == "not_set") {
                R.string.msg_get_password_error.showToast()
                return
            }
            // The whole text is encrypted with the main password, then written to the document
            // opened in "w" mode. Both use blocks close the descriptor and the stream.
            string = AESUtils.EnCode(string, inputPassword)
            MyApplication.context.contentResolver.apply {
                openFileDescriptor(uri, "w")?.use {
                    FileOutputStream(it.fileDescriptor).use {
                        it.write(string.toByteArray())
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            R.string.msg_backup_error.showToast()
        } catch (e: IOException) {
            e.printStackTrace()
            R.string.msg_backup_error.showToast()
        }
    }

    private fun importPasswordForFile(uri: Uri) {
        // Reads the whole chosen file as one string.
        val string = readBytes(uri)
        val sp = MyApplication.context.getSharedPreferences("password", Context.MODE_PRIVATE)
        val password = sp.getString("main_password", "not_set").toString()
        if (password == "not_set") {
            R.string.msg_get_password_error.showToast()
            return
        }
        val result = AESUtils.DeCode(string, password)
        try {
            // Each backup line ends in "\n", so the last piece after splitting is an empty string.
            val split = result.split("\n")
            split.forEach { s ->
                val info = s.split(",")
                val size = info.size
                // This return leaves importPasswordForFile itself, not only the current line. The
                // first line with fewer than five fields ends the import, for example the trailing
                // empty piece (size 1), and entries inserted before it stay. Extra fields beyond
                // five are ignored.
                if (size < 5) return
                // Fields are taken by position, in the order alterDocument writes them.
                val newPassword = Password(info[0].unescape(), info[1].unescape(), info[2].unescape(), info[3].unescape(), info[4].unescape())
                passwordViewModel.insertPassword(newPassword)
            }
        } catch (e: Exception) {
            // Only exceptions thrown while splitting and inserting reach here; DeCode runs before
            // the try.
            R.string.msg_dif_password.showToast()
        }
    }

    @Throws(IOException::class)
    fun readBytes(inUri: Uri?): String {
        // A null Uri throws here. If openInputStream returns null, the result is an empty string.
        val inputStream = requireActivity().contentResolver.openInputStream(inUri!!)
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var length = 0
        inputStream?.use { stream ->
            while (stream.read(buffer).also { length = it } != -1) {
                byteBuffer.write(buffer, 0, length)
            }
        }
        // Converts the bytes to text with the platform default charset.
        return byteBuffer.toString()
    }

    // 字段中的逗号和换行会拆开备份的行，写入前转义，导入时还原
    private fun String.escape() = replace("%", "%25").replace(",", "%2C").replace("\n", "%0A")

    /**
     * Undoes escape in reverse order, with "%25" last. A literal "%2C" is escaped to "%252C",
     * which contains no "%2C" for the first replace, so it comes back as "%2C" rather than ",".
     */
    private fun String.unescape() = replace("%2C", ",").replace("%0A", "\n").replace("%25", "%")


    private fun createFile(mimeType: String, fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            // Filter to only show results that can be "opened", such as
            // a file (as opposed to a list of contacts or timezones)
            addCategory(Intent.CATEGORY_OPENABLE)

            // Create a file with the requested MIME type.
            type = mimeType
            // Suggested name for the new document; the result arrives under WRITE_REQUEST_CODE.
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        startActivityForResult(intent, WRITE_REQUEST_CODE)
    }

    private fun chooseFile() {
        val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
        // Offers plain text files only; the result arrives under PICK_FILE.
        chooseFile.type = "text/plain"
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(chooseFile, PICK_FILE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(requireActivity(), SettingsActivity::class.java))
            }
            R.id.action_actions -> BottomSheetMenuDialogFragment.Builder(
                    MyApplication.context,
                    sheet = R.menu.bottom_sheet_menu,
                    title = getString(R.string.action_actions),
                    listener = this
            ).show(requireActivity().supportFragmentManager)
        }
        // Reports every item as handled, including ids not matched above.
        return true
    }

    /**
     * Nothing to do when the sheet closes.
     */
    override fun onSheetDismissed(bottomSheet: BottomSheetMenuDialogFragment, `object`: Any?, dismissEvent: Int) {}

    override fun onSheetItemSelected(bottomSheet: BottomSheetMenuDialogFragment, item: MenuItem, `object`: Any?) {
        when (item.itemId) {
            R.id.action_backup ->
                MaterialDialog(requireActivity()).show {
                    title(text = getString(R.string.msgCareful))
                    message(text = getString(R.string.actionBackupHint))
                    cornerRadius(16f)
                    positiveButton(text = getString(R.string.buttonAgree)) {
                        // The backup name is the formatted timestamp followed directly by
                        // "password_backup.txt".
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd- HH:mm:ss", Locale("zh_CN"))
                        val date = Date(System.currentTimeMillis())
                        createFile("text/plain", simpleDateFormat.format(date) + "password_backup.txt")
                    }
                    negativeButton(text = getString(R.string.buttonDisAgree))
                }
            R.id.action_import ->
                MaterialDialog(requireActivity()).show {
                    title(text = getString(R.string.msgCareful))
                    message(text = getString(R.string.actionImportHint))
                    cornerRadius(16f)
                    positiveButton(text = getString(R.string.buttonAgree)) {
                        // The import continues in onActivityResult once a file is picked.
                        chooseFile()
                    }
                    negativeButton(text = getString(R.string.buttonDisAgree))
                }
            else -> {
            }
        }
    }

    override fun onSheetShown(bottomSheet: BottomSheetMenuDialogFragment, `object`: Any?) {}

}
