/*
 * Supplies the cells of a widget grid that shows daily activity. onDataSetChanged loads stats from
 * DatabaseService for the days from the next start of week after getPrevious7Weeks up to now, and
 * gives any day without a record a zero entry. getViewAt then tints each cell by that day's total
 * relative to the largest total. Days fill the grid column by column, seven rows per column.
 */
package me.pellania.latexcards.services

import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import java.util.Date
import me.pellania.latexcards.R
import me.pellania.latexcards.extensions.getAsString
import me.pellania.latexcards.extensions.getDays
import me.pellania.latexcards.extensions.getNextStartOfWeek
import me.pellania.latexcards.extensions.getPrevious7Weeks
import me.pellania.latexcards.models.Stats

class StatsWidgetRemoteViewsFactory(val context: Context) : RemoteViewsService.RemoteViewsFactory {

    private val rows = 7
    /**
     * Rounds stats.size / 7 up. For example, 45 days give 7 columns, so getCount is 49 and the
     * last 4 cells are transparent. An empty list still gives 1 column of transparent cells.
     */
    private val columns: Int
        get() = (stats.size - 1) / rows + 1
    var stats: List<Stats> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        val startDate = getPrevious7Weeks()
        val endDate = Date()
        val realStats = DatabaseService
            .getInstance(context)
            .fetchStats(startDate, endDate)
        val mappedDays = startDate
            .getNextStartOfWeek()
            .getDays(endDate)
        // Days without recorded stats get an empty entry
        stats = mappedDays.map {
            realStats.firstOrNull { dayStats -> dayStats.day == it.getAsString() }
                ?: Stats(it.getAsString(), 0, 0, 0)
        }
    }

    override fun onDestroy() {}

    override fun getCount(): Int = rows * columns

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.stats_widget_item)
        // The position is split row-major, but color maps the cell back to day row + 7 * column.
        // With 7 columns, position 8 is row 1, column 1, which is day 8.
        val row = position / columns
        val column = position % columns
        val color = ContextCompat.getColor(context, color(row, column))
        rv.setInt(R.id.background, "setColorFilter", color)
        rv.setInt(R.id.background, "setImageAlpha", color shr 24)
        return rv
    }

    override fun getLoadingView(): RemoteViews =
        RemoteViews(context.packageName, R.layout.stats_widget_item)

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true

    @ColorRes
    fun color(row: Int, column: Int): Int {
        val position = row + rows * column
        return if (position >= stats.size) {
            android.R.color.transparent
        } else {
            // With a maximum of zero, every in-range cell gets the disabled colour.
            val maxValue = stats.maxOfOrNull { it.total } ?: 0
            if (maxValue == 0) {
                // Set a default color in this case
                color(0f)
            } else {
                // For example, a total of 3 with a maximum of 10 gives 0.3, which is accentLight.
                color(stats[position].total.toFloat() / maxValue)
            }
        }
    }

    @ColorRes
    fun color(level: Float): Int {
        // Only a day with a zero total reaches this branch.
        return if (level == 0f) {
            R.color.accentDisabled
        } else {
            when {
                level <= 0.25 -> R.color.accentVeryLight
                level <= 0.5 -> R.color.accentLight
                level <= 0.75 -> R.color.accent
                else -> R.color.accentDark
            }
        }
    }

}
