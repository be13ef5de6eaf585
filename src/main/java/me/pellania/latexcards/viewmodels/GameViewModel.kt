/*
 * Runs a study round over a list of cards, optionally tied to a topic: the cards are shuffled once
 * and then shown one at a time by index. Each card is either stamped as seen in the database or
 * set aside as skipped. reset starts a new round made of the skipped cards, and done ends play and
 * may ask for a store review. Analytics events mark round starts, screen views and scores.
 */
package me.pellania.latexcards.viewmodels

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService

class GameViewModel(application: Application, topic: Topic?, cards: List<Card>) : AndroidViewModel(application) {

    private val _showPremiumIntro = MutableLiveData(false)
    private val _isPremium = MutableLiveData(false)
    private val _topic = MutableLiveData(topic)
    private val _cards = MutableLiveData(cards.shuffled())
    private val _answerShown = MutableLiveData(false)
    private val _currentCardIndex = MutableLiveData(0)
    /**
     * Cards skipped in this round; reset turns them into the next round's card list.
     */
    private val _skipped = MutableLiveData<MutableList<Card>>(mutableListOf())

    val showPremiumIntro: LiveData<Boolean>
        get() = _showPremiumIntro
    val premium: LiveData<Boolean>
        get() = _isPremium
    val topic: LiveData<Topic?>
        get() = _topic
    val cards: LiveData<List<Card>>
        get() = _cards
    val answerShown: LiveData<Boolean>
        get() = _answerShown
    val currentCardIndex: LiveData<Int>
        get() = _currentCardIndex
    val skipped: LiveData<MutableList<Card>>
        get() = _skipped

    init {
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START) {
            param(FirebaseAnalytics.Param.LEVEL_NAME, topic?.name ?: "game_overall")
        }
    }

    fun getCurrentCard(): Card? {
        // The index starts at 0 and is only ever set to integers, so the !! holds; past the last
        // card, getOrNull gives null, which marks the round as finished.
        return _cards.value?.getOrNull(_currentCardIndex.value!!)
    }

    fun onAppear() {
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "game")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "GameActivity")
        }
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium
        _showPremiumIntro.value = false
    }

    fun showAnswer() {
        _answerShown.value = true
    }

    fun processNext(skipped: Boolean) {
        // Does nothing once the round is over. A skipped card is kept for the next round without
        // updating its last-seen time, while an answered card is stamped as seen. Either way, the
        // answer is hidden, the index moves on, the user's seen counter grows by one and the stats
        // count one seen or one skipped card.
        getCurrentCard()?.let { card ->
            if (skipped) {
                _skipped.value?.add(card)
            } else {
                DatabaseService.getInstance(getApplication()).updateLastSeen(card)
            }
            _answerShown.value = false
            _currentCardIndex.value = _currentCardIndex.value!! + 1
            UserService.getInstance(getApplication()).seenCardCount++
            DatabaseService.getInstance(getApplication()).incrementStats(
                seen = if (!skipped) 1 else 0,
                skipped = if (skipped) 1 else 0,
                created = 0
            )
        }
    }

    private fun postScore() {
        Firebase.analytics.logEvent("post_score") {
            // Counts every card in the current list, whether answered or skipped.
            param(FirebaseAnalytics.Param.SCORE, _cards.value!!.size.toLong())
        }
    }

    fun reset() {
        // The score is logged before the list is replaced, so it belongs to the round that just
        // ended.
        postScore()
        _cards.value = _skipped.value
        // A fresh list is needed because the old one is now the card list, and adding new skips to
        // it would change the cards being played.
        _skipped.value = mutableListOf()
        _currentCardIndex.value = 0
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START) {
            param(FirebaseAnalytics.Param.LEVEL_NAME, _topic.value?.name ?: "game_overall")
        }
    }

    fun done(activity: Activity) {
        postScore()
        val seenCardCount = UserService.getInstance(getApplication()).seenCardCount
        // The review is requested only after more than 50 cards; the counter then keeps the
        // remainder, so 57 becomes 7 and counting resumes from the overflow.
        if (seenCardCount > 50) {
            val manager = ReviewManagerFactory.create(getApplication())
            // The review request is asynchronous, and the flow is launched on the given activity
            // only if the request succeeds.
            manager.requestReviewFlow().addOnCompleteListener { request ->
                if (request.isSuccessful) manager.launchReviewFlow(activity, request.result)
            }
            UserService.getInstance(getApplication()).seenCardCount = seenCardCount % 50
        }
    }

    fun checkForPremiumIntro() {
        _showPremiumIntro.value = UserService.getInstance(getApplication()).showPremiumIntro
    }

}
