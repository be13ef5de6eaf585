/*
 * Backs the web-import screen: onAppear logs a screen view, caches the premium flag from
 * UserService and loads every topic into LiveData, sorted by the natural ordering of Topic.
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
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService

class ImportWebTopicViewModel(application: Application) : AndroidViewModel(application) {

    // LiveData's

    private val _isPremium = MutableLiveData(false)
    val premium: LiveData<Boolean> get() = _isPremium

    // Fetched data

    private val _topics = MutableLiveData<List<Topic>>()
    val topics: LiveData<List<Topic>> get() = _topics

    // Methods

    fun onAppear() {
        // Send analytics information
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "import_web_topic")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "ImportWebTopicActivity")
        }

        // premium stays false until this line copies the value from UserService.
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium
        fetchTopics()
    }

    private fun fetchTopics() {
        // The home screen loads its topics with fetchTopics(null), but this list comes from
        // fetchAllTopics.
        _topics.value = DatabaseService.getInstance(getApplication()).fetchAllTopics().sorted()
    }

}
