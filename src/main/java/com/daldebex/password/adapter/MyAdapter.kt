/*
 * Binds Password entries to cards in a RecyclerView and picks one of two card layouts per row,
 * depending on whether the entry's package is installed. ListAdapter diffs each submitted list
 * with DiffCallback, which matches rows by id and rebinds a row only when a shown or edited field
 * changes. Tapping a card opens an edit dialog filled with that row's fields. Its save button
 * builds a replacement Password with the same id and passes it to the view model. Long presses go
 * to an optional listener that callers register.
 */
package com.daldebex.password.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daldebex.password.MyApplication
import com.daldebex.password.R
import com.daldebex.password.logic.entity.Password
import com.daldebex.password.utils.clearAfter
import com.daldebex.password.utils.copyToClipboard
import com.daldebex.password.utils.drawableToBitmap
import com.daldebex.password.view.PasswordViewModel
import android.view.View

class MyAdapter(private val passwordViewModel: PasswordViewModel) :
    ListAdapter<Password, RecyclerView.ViewHolder>(DiffCallback) {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private val typeNoPhoto = 1
    private val typeWithPhoto = 2

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * An empty packageName, or one that is not installed, selects the card without an icon.
     */
    override fun getItemViewType(position: Int): Int {
        val packageName = getItem(position).packageName
        // The empty-string test skips the lookup. getPackageInfo throws for a missing package, and
        // runCatching records that as a failure instead of letting it escape.
        return if (packageName == "" || runCatching {
                MyApplication.context.packageManager.getPackageInfo(packageName, 0)
            }.isFailure) typeNoPhoto else typeWithPhoto
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder = if (viewType == typeWithPhoto) {
            MyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.password_cell, parent, false)
            )
        } else {
            MyViewHolderNoPhoto(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.password_cell_no_photo, parent, false)
            )
        }

        // The click listener is set once per holder, not on each bind, so it looks up the row's
        // position when the click happens.
        viewHolder.itemView.setOnClickListener {

            val password = getItem(viewHolder.adapterPosition)

            // The fields are read when the card is clicked. The save handler reuses id, appName
            // and packageName from here.
            val id = password.id
            val appName = password.appName
            val account = password.account
            val passwordX = password.password
            val remark = password.remark
            val packageName = password.packageName
            MaterialDialog(it.context)
                .title(text = password.appName)
                .customView(R.layout.password_edit, scrollable = true)
                .cornerRadius(16f)
                .apply {
                    // customView has already inflated the layout, so its fields can be filled in
                    // before show.
                    with(this.getCustomView()) {
                        findViewById<EditText>(R.id.editTextHomeAccount)
                            .setText(account)
                        findViewById<EditText>(R.id.editTextHomePassword)
                            .setText(passwordX)
                        findViewById<EditText>(R.id.editTextDetailRemark)
                            .setText(remark)
                        findViewById<ImageButton>(R.id.buttonCopyAccount).setOnClickListener {
                            val editTextAccount =
                                this.findViewById<EditText>(R.id.editTextHomeAccount)
                            // Copies the field's current text, including unsaved edits, rather
                            // than the stored value, then calls clearAfter.
                            editTextAccount.text.toString().copyToClipboard()
                            clearAfter()
                        }
                        findViewById<ImageButton>(R.id.buttonCopyPassword).setOnClickListener {
                            val editTextPassword =
                                this.findViewById<EditText>(R.id.editTextHomePassword)
                            editTextPassword.text.toString().copyToClipboard()
                            clearAfter()
                        }
                    }
                }
                .positiveButton(text = MyApplication.context.getText(R.string.buttonSave)) {
                    // Only account, password and remark come from the dialog, trimmed, so " abc "
                    // is saved as "abc". appName and packageName are carried over unchanged.
                    with(it.getCustomView()) {
                        val mAccount =
                            findViewById<EditText>(R.id.editTextHomeAccount).text.toString().trim()
                        val mPassword =
                            findViewById<EditText>(R.id.editTextHomePassword).text.toString().trim()
                        val mRemark =
                            findViewById<EditText>(R.id.editTextDetailRemark).text.toString().trim()
                        val newPassword =
                            Password(appName, mAccount, mPassword, mRemark, packageName)
                        // Keeping the original id lets DiffCallback match the updated entry to the
                        // same row.
                        newPassword.id = id
                        passwordViewModel.updatePassword(newPassword)
                    }
                }
                .show()
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val password = getItem(position)
        if (holder is MyViewHolder) {
            holder.textAppName.text = password.appName
            holder.textAccount.text = password.account

            val packageManager = MyApplication.context.packageManager
            // Only installed packages get this card (see getItemViewType).
            val packageInfo = packageManager.getPackageInfo(password.packageName, 0)
            val ai = packageInfo.applicationInfo
            holder.imageApp.setImageDrawable(ai.loadIcon(packageManager))

            //设置CardView颜色
            val vibrant = ai.loadIcon(packageManager).drawableToBitmap()?.createPaletteSync()?.vibrantSwatch
            vibrant?.let {
                holder.cardView.setCardBackgroundColor(it.rgb)
            }
        } else if (holder is MyViewHolderNoPhoto) {
            holder.textAppName.text = password.appName
            holder.textAccount.text = password.account

            // Cards without an icon always take the themeColor resource.
            holder.cardView.setCardBackgroundColor(
                ContextCompat.getColor(
                    MyApplication.context, R.color.themeColor
                )
            )
        } else {
            // onCreateViewHolder only creates the two holder types handled above, so any other
            // holder type ends here.
            throw IllegalArgumentException()
        }

        // A listener set after binding only takes effect for holders bound afterwards; the position
        // is read at click time, as inserts and deletes above do not rebind this holder.
        if (onItemClickListener != null) {
            // Returning true consumes the long press, so it is not also handled as a click.
            holder.itemView.setOnLongClickListener {
                onItemClickListener!!.onItemLongClick(holder.itemView, holder.adapterPosition)
                true
            }
        }
    }

    /**
     * generate computes the swatches on the calling thread before it returns.
     */
    private fun Bitmap.createPaletteSync(): Palette = Palette.from(this).generate()

    /**
     * With null, onBindViewHolder attaches no new long-click listeners.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        this.onItemClickListener = onItemClickListener
    }

    object DiffCallback : DiffUtil.ItemCallback<Password>() {
        /**
         * Rows are matched by database id. areContentsTheSame compares every field the card shows
         * or the dialog edits, so a change in any one of them rebinds the row.
         */
        override fun areItemsTheSame(oldItem: Password, newItem: Password): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Password, newItem: Password): Boolean {
            return oldItem.appName == newItem.appName
                    && oldItem.account == newItem.account
                    && oldItem.password == newItem.password
                    && oldItem.remark == newItem.remark
                    && oldItem.packageName == newItem.packageName
        }
    }


    /**
     * pos is the holder's adapter position at the moment of the press.
     */
    interface OnItemClickListener {
        fun onItemLongClick(view: View, pos: Int)
    }
}
