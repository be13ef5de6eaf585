/*
 * Backs the folder editing screen. The constructor folder is kept in LiveData and edited in place.
 * The folder list from fetchFoldersRecursive is loaded at construction and reloaded after every
 * save. onAppear logs a screen view and reads the premium flag. That flag must be set before
 * delete for the profile re-upload through StorageService to happen.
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
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService

class CreateUpdateFolderViewModel(application: Application, folder: Folder) :
    AndroidViewModel(application) {

    // MARK: - Variables

    private val isPremium = MutableLiveData(false)
    private val folder = MutableLiveData(folder)
    private val _folders = MutableLiveData<List<Folder>>(mutableListOf())

    // MARK: - Initializers

    init {
        // This first load passes the constructor folder's id, which is still -1 for a new folder.
        _folders.value = DatabaseService.getInstance(getApplication())
            .fetchFoldersRecursive(null, folder.id)
    }

    // MARK: - Getters

    fun getPremium(): LiveData<Boolean> = isPremium

    fun getFolders(): LiveData<List<Folder>> = _folders

    // MARK: - Public methods

    fun onAppear() {
        // Register view
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "create_update_folder")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "CreateUpdateFolderActivity")
        }

        // Fetch premium state
        isPremium.value = UserService.getInstance(getApplication()).isUserPremium
    }

    fun save(name: String, parent: Long?) {
        folder.value?.name = name
        folder.value?.parent = parent
        // -1 marks an unsaved folder. The id returned by createFolder is written back, so later
        // saves update instead of inserting again.
        if (folder.value?.id == -1L) {
            folder.value?.id =
                DatabaseService.getInstance(getApplication()).createFolder(folder.value!!)

            // Update analytics
            Firebase.analytics.logEvent("create_folder") {}
        } else {
            DatabaseService.getInstance(getApplication()).updateFolder(folder.value!!)
        }
        // Reads folder.value?.id rather than the constructor id, so after a create the list is
        // fetched with the newly assigned id.
        _folders.value = DatabaseService.getInstance(getApplication())
            .fetchFoldersRecursive(null, folder.value?.id)
    }

    fun delete() {
        DatabaseService.getInstance(getApplication()).deleteFolder(folder.value!!)
        // isPremium stays false until onAppear runs. When it is true, uploadProfile runs only
        // inside authenticate's callback, after the database delete.
        if (isPremium.value == true) {
            StorageService.getInstance(getApplication()).authenticate {
                StorageService.getInstance(getApplication()).uploadProfile()
            }
        }
    }

}
