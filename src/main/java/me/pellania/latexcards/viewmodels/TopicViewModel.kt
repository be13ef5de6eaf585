/*
 * Backs the topic screen. onAppear logs a screen view, reads the premium flag, loads the topic's
 * cards and clears the share flag. share raises that flag, and onTopicUpdated reloads the topic
 * from DatabaseService by its id.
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
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService

class TopicViewModel(application: Application, topic: Topic) : AndroidViewModel(application) {

    private val _isPremium = MutableLiveData(false)
    private val _isShareShown = MutableLiveData(false)
    private val _topic = MutableLiveData(topic)
    private val _cards = MutableLiveData<List<Card>>()

    val premium: LiveData<Boolean>
        get() = _isPremium

    val shareShown: LiveData<Boolean>
        get() = _isShareShown

    val topic: LiveData<Topic>
        get() = _topic

    val cards: LiveData<List<Card>>
        get() = _cards

    fun onAppear() {
        // Analytics
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "topic")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "TopicActivity")
        }

        // Get premium status
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium

        // Fetch cards
        fetchCards()
        // Clears any share request left from an earlier share call each time the screen appears.
        _isShareShown.value = false
    }

    fun fetchCards() {
        _topic.value?.id?.also { topicId ->
            // Fetch cards
            _cards.value = DatabaseService.getInstance(getApplication()).fetchCards(topicId)
            // Mutates the Topic object in place without setting a new value, so topic observers
            // are not notified; with 12 cards the count becomes 12, and a missing list gives 0.
            _topic.value?.cardsCount = _cards.value?.size ?: 0
        }
    }

    /**
     * Replaces the topic with the copy fetched by id, which does notify topic observers, unlike
     * the count update in fetchCards.
     */
    fun onTopicUpdated() {
        // Update topic
        _topic.value?.id?.also { topicId ->
            _topic.value = DatabaseService.getInstance(getApplication()).fetchTopic(topicId)
        }
    }

    fun share() {
        _isShareShown.value = true
    }

}
