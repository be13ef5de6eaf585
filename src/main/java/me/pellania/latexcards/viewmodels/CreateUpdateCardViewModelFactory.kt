/*
 * Lets a ViewModelProvider build CreateUpdateCardViewModel with the card to edit as well as the
 * Application.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import me.pellania.latexcards.models.Card

class CreateUpdateCardViewModelFactory(
    private val application: Application,
    private val card: Card
) : ViewModelProvider.Factory {

    // MARK: - Public methods

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted, so this view model is always built and cast to T.
        return CreateUpdateCardViewModel(application, card) as T
    }

}
