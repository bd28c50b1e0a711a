/*
 * Holds the name and account text and the CardView of a card without an icon. They are looked up
 * once, so MyAdapter binds rows without searching the view again.
 */
package com.daldebex.password.adapter

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.daldebex.password.R

class MyViewHolderNoPhoto(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textAppName: TextView = itemView.findViewById(R.id.textViewApp)
    val textAccount: TextView = itemView.findViewById(R.id.textViewAccount)
    val cardView: CardView = itemView.findViewById(R.id.card_view)
}
