/*
 * Holds the views of a card that shows an app icon: name and account text, the icon image and the
 * CardView that MyAdapter tints. Each is looked up once, when the holder is created.
 */
package com.daldebex.password.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.daldebex.password.R

class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textAppName: TextView = itemView.findViewById(R.id.textViewApp)
    val textAccount: TextView = itemView.findViewById(R.id.textViewAccount)
    val imageApp: ImageView = itemView.findViewById(R.id.imageApp)
    val cardView: CardView = itemView.findViewById(R.id.card_view)
}
