/*
 * Gives the widget host a new StatsWidgetRemoteViewsFactory on the application context for each
 * factory request.
 */
package me.pellania.latexcards.services

import android.content.Intent
import android.widget.RemoteViewsService

class StatsWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        StatsWidgetRemoteViewsFactory(applicationContext)

}
