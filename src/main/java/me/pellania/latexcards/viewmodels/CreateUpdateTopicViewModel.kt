/*
 * Backs the topic editing screen and follows the folder editor's pattern. The topic is edited in
 * place through LiveData and saved by insert or update according to its id. The folder list is
 * fetched once at construction and is not reloaded on save. Deleting re-uploads the profile via
 * StorageService only when onAppear has already set the premium flag to true.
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

import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService

class CreateUpdateTopicViewModel(application: Application, topic: Topic) :
    AndroidViewModel(application) {

    // MARK: - Variables

    private val isPremium = MutableLiveData(false)
    private val topic = MutableLiveData(topic)
    private val _folders = MutableLiveData<List<Folder>>(mutableListOf())

    // MARK: - Initializers

    init {
        // Both arguments are null here, whereas the folder editor passes its own id.
        _folders.value =
            DatabaseService.getInstance(getApplication()).fetchFoldersRecursive(null, null)
    }

    // MARK: - Getters

    fun getPremium(): LiveData<Boolean> = isPremium

    fun getFolders(): LiveData<List<Folder>> = _folders

    // MARK: - Public methods

    fun onAppear() {
        // Register view
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "create_update_topic")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "CreateUpdateTopicActivity")
        }

        // Fetch premium state
        isPremium.value = UserService.getInstance(getApplication()).isUserPremium
    }

    fun save(name: String, parent: Long?) {
        topic.value?.name = name
        topic.value?.parent = parent
        // -1 marks an unsaved topic. createTopic's return becomes its id, so a repeated save
        // updates.
        if (topic.value?.id == -1L) {
            topic.value?.id =
                DatabaseService.getInstance(getApplication()).createTopic(topic.value!!)

            // Update analytics
            Firebase.analytics.logEvent("create_topic") {}
        } else {
            DatabaseService.getInstance(getApplication()).updateTopic(topic.value!!)
        }
    }

    fun delete() {
        DatabaseService.getInstance(getApplication()).deleteTopic(topic.value!!)
        // Premium is false until onAppear has run, so a delete before it skips the upload.
        // uploadProfile is called only once authenticate calls back.
        if (isPremium.value == true) {
            StorageService.getInstance(getApplication()).authenticate {
                StorageService.getInstance(getApplication()).uploadProfile()
            }
        }
    }

}
