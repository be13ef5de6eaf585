/*
 * Lets a ViewModelProvider build CreateUpdateTopicViewModel with the topic to edit as well as the
 * Application.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import me.pellania.latexcards.models.Topic

class CreateUpdateTopicViewModelFactory(
    private val application: Application,
    private val topic: Topic
) : ViewModelProvider.Factory {

    // MARK: - Public methods

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so this view model is always returned, cast to T.
        return CreateUpdateTopicViewModel(application, topic) as T
    }

}
