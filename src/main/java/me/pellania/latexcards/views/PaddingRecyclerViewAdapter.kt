package me.pellania.latexcards.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import me.pellania.latexcards.R

/**
 * Always shows exactly one item, the padding layout, and binds no data to it.
 */
class PaddingRecyclerViewAdapter :
    RecyclerView.Adapter<PaddingRecyclerViewAdapter.PaddingViewHolder>() {

    inner class PaddingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaddingViewHolder {
        /**
         * attachToRoot is false because the RecyclerView adds the view to itself.
         */
        return PaddingViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.padding, parent, false)
        )
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: PaddingViewHolder, position: Int) {}

    override fun getItemCount() = 1

}
