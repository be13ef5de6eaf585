/*
 * Loads the figures for the statistics screen: onAppear logs a screen view, reads the premium
 * flag, then synchronously fills the folder, topic and card counts and a per-day list of Stats
 * from DatabaseService into LiveData. Values are set through LiveData.value, so onAppear must run
 * on the main thread. Every LiveData keeps its initial value until the first call.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import me.pellania.latexcards.extensions.getAsString
import me.pellania.latexcards.extensions.getDays
import me.pellania.latexcards.extensions.getNextStartOfWeek
import me.pellania.latexcards.extensions.getPrevious17Weeks
import me.pellania.latexcards.models.Stats
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService
import java.util.Date

class StatsViewModel(application: Application) : AndroidViewModel(application) {

    private val _isPremium = MutableLiveData(false)
    /**
     * Unlike the counts this has no initial value, so observers receive nothing until fetchStats
     * has run.
     */
    private val _stats = MutableLiveData<List<Stats>>()
    private val _foldersCount = MutableLiveData(0L)
    private val _topicsCount = MutableLiveData(0L)
    private val _cardsCount = MutableLiveData(0L)

    val premium: LiveData<Boolean>
        get() = _isPremium

    val stats: LiveData<List<Stats>>
        get() = _stats

    val foldersCounts: LiveData<Long>
        get() = _foldersCount

    val topicsCounts: LiveData<Long>
        get() = _topicsCount

    val cardsCounts: LiveData<Long>
        get() = _cardsCount

    fun onAppear() {
        // Analytics
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "stats")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "StatsActivity")
        }

        // Load user
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium

        // Fetch stats
        fetchStats()
    }

    /**
     * Opens DatabaseService once per query: three count calls, then one ranged fetch for the
     * graph.
     */
    private fun fetchStats() {
        // Counts
        _foldersCount.value = DatabaseService.getInstance(getApplication()).countFolders()
        _topicsCount.value = DatabaseService.getInstance(getApplication()).countTopics()
        _cardsCount.value = DatabaseService.getInstance(getApplication()).countCards()

        // Graph: one entry per day, empty stats for days without data
        val from = getPrevious17Weeks()
        val to = Date()
        val stats = DatabaseService.getInstance(getApplication()).fetchStats(from, to)
        // Builds the list from the days of from.getNextStartOfWeek() through to, matching each day
        // to a fetched row by comparing Stats.day with day.getAsString(). Days with no row get a
        // Stats with three zeros, on a duplicate day the first row wins, and rows whose day is not
        // among the generated days are dropped.
        _stats.value = from.getNextStartOfWeek().getDays(to).map { day ->
            stats.find { it.day == day.getAsString() } ?: Stats(
                day.getAsString(),
                0,
                0,
                0
            )
        }
    }

}
