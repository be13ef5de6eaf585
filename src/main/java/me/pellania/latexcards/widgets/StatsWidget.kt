package me.pellania.latexcards.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import me.pellania.latexcards.R
import me.pellania.latexcards.services.StatsWidgetService

fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.stats_widget)

    // Set the list on the widget
    val intent = Intent(context, StatsWidgetService::class.java)
    // Passes this widget's id on to StatsWidgetService.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    views.setRemoteAdapter(R.id.gridView, intent)
    // empty_view is shown in place of the grid while the adapter has no items.
    views.setEmptyView(R.id.gridView, R.id.empty_view)

    // Instruct the widget manager to update the widget
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridView)
    // Data is marked changed first, then the new views are pushed to the widget.
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * The home-screen widget: a heat map of the last 7 weeks' stats.
 */
class StatsWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { updateAppWidget(context, appWidgetManager, it) }
    }

}
