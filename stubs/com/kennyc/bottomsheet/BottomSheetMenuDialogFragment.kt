// Stand-in for the bottom-sheet menu library, which no registry here serves: a material bottom
// sheet that lists a menu resource's items under a title and hands the chosen item to the listener.
package com.kennyc.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomSheetMenuDialogFragment : BottomSheetDialogFragment() {

    private var listener: BottomSheetListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val menu = MenuBuilder(context)
        MenuInflater(context).inflate(requireArguments().getInt("sheet"), menu)
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            requireArguments().getString("title")?.let { title ->
                addView(TextView(context).apply {
                    text = title
                    setPadding(padding, padding, padding, padding)
                })
            }
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (!item.isVisible) continue
                // Each item is a plain text row with no icon, unlike the library, which can show
                // item icons.
                addView(TextView(context).apply {
                    text = item.title
                    textSize = 18f
                    setPadding(padding, padding, padding, padding)
                    setOnClickListener {
                        listener?.onSheetItemSelected(this@BottomSheetMenuDialogFragment, item, null)
                        dismiss()
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        listener?.onSheetShown(this, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The dismiss event is always 0 in this stub, whatever closed the sheet; the library
        // reports which event dismissed it.
        listener?.onSheetDismissed(this, null, 0)
    }

    class Builder(
        context: Context,
        private val sheet: Int,
        private val title: String? = null,
        private val listener: BottomSheetListener? = null
    ) {
        fun show(manager: FragmentManager) {
            BottomSheetMenuDialogFragment().also {
                it.arguments = Bundle().apply {
                    putInt("sheet", sheet)
                    putString("title", title)
                }
                it.listener = listener
            }.show(manager, null)
        }
    }
}
