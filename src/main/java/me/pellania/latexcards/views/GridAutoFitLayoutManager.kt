package me.pellania.latexcards.views

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid with as many columns of at least 160dp as the RecyclerView's width holds, one at least.
 */
class GridAutoFitLayoutManager(context: Context) : GridLayoutManager(context, 1) {

    private val columnWidth = (160 * context.resources.displayMetrics.density).toInt()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val available = width - paddingLeft - paddingRight
        if (available > 0) {
            spanCount = maxOf(1, available / columnWidth)
        }
        super.onLayoutChildren(recycler, state)
    }

}
