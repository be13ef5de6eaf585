/*
 * Looks up the icon, title and summary views once per row, then on each bind fills them from a
 * MyApp constant and makes the row open its url.
 */
package me.pellania.myappsandroid.recyclerview

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.pellania.myappsandroid.R
import me.pellania.myappsandroid.models.MyApp

class MyAppItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val title: TextView = itemView.findViewById(R.id.title)
    private val summary: TextView = itemView.findViewById(R.id.summary)

    fun bind(app: MyApp) {

        icon.setImageResource(app.icon)
        title.text = app.displayname
        summary.text = app.description
        // The listener is replaced on every bind, so a recycled row opens only the app it shows
        // now.
        itemView.setOnClickListener {
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url)))
        }

    }

}
