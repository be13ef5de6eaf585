/*
 * Builds a GameViewModel from an optional topic and a list of cards; create ignores the requested
 * class and casts the new model to the type that was asked for.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic

class GameViewModelFactory(
    private val application: Application,
    private val topic: Topic?,
    private val cards: List<Card>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return GameViewModel(application, topic, cards) as T
    }

}
