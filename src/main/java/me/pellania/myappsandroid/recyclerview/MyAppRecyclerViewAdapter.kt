/*
 * Lists a header followed by one row per MyApp constant; the view type chooses the layout and
 * holder, and binding maps positions to enum entries shifted by one.
 */
package me.pellania.myappsandroid.recyclerview

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.pellania.myappsandroid.R
import me.pellania.myappsandroid.models.MyApp

class MyAppRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val HEADER = 0
    private val ITEM = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder
        if (viewType == HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.myapp_header, parent, false)
            holder = MyAppHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.myapp_item, parent, false)
            holder = MyAppItemViewHolder(view)
        }
        return holder

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Position 0 is the header, apps start at 1
        if (holder is MyAppItemViewHolder)
            // With three apps the count is 4 and position 3 reads index 2; the header at position
            // 0 never reaches this lookup.
            holder.bind(MyApp.values()[position - 1])

    }

    override fun getItemCount(): Int {

        // The extra row is the header, so an empty enum still shows one row.
        return MyApp.values().count() + 1

    }

    override fun getItemViewType(position: Int): Int {

        return if (position == 0) HEADER else ITEM

    }

}
