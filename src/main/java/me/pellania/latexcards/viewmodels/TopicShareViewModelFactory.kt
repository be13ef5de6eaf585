/*
 * Supplies TopicShareViewModel with its Topic argument; create ignores the requested class and
 * always builds that view model.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import me.pellania.latexcards.models.Topic

class TopicShareViewModelFactory(private val application: Application, private val topic: Topic) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        TopicShareViewModel(application, topic) as T
}
