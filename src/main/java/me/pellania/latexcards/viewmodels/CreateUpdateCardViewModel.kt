/*
 * Backs the card editing screen. The constructor card is held in LiveData and edited in place.
 * onAppear logs a screen view and reads the premium flag. save inserts the card or updates it
 * depending on its id, and delete removes it through DatabaseService.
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
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService

class CreateUpdateCardViewModel(application: Application, card: Card) :
    AndroidViewModel(application) {

    // MARK: - Variables

    private val isPremium = MutableLiveData(false)
    /**
     * save and delete mutate this one instance, and the !! uses below rely on it never being set
     * to null.
     */
    private val card = MutableLiveData(card)

    // MARK: - Getters

    fun getPremium(): LiveData<Boolean> = isPremium

    // MARK: - Public methods

    fun onAppear() {
        // Register view
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "create_update_card")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "CreateUpdateCardActivity")
        }

        // Fetch premium state
        isPremium.value = UserService.getInstance(getApplication()).isUserPremium
    }

    fun save(title: String, content: String) {
        card.value?.title = title
        card.value?.content = content
        // An id of -1 marks an unsaved card. createCard's return becomes its id, so a later save
        // takes the update branch.
        if (card.value?.id == -1L) {
            card.value?.id = DatabaseService.getInstance(getApplication()).createCard(card.value!!)

            // Update analytics
            Firebase.analytics.logEvent("create_card") {}
            // Stats are incremented only when a card is created, never on update.
            DatabaseService.getInstance(getApplication()).incrementStats(0, 0, 1)
        } else {
            DatabaseService.getInstance(getApplication()).updateCard(card.value!!)
        }
    }

    fun delete() {
        DatabaseService.getInstance(getApplication()).deleteCard(card.value!!)
    }

}
