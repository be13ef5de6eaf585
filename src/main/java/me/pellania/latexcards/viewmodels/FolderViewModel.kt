/*
 * Backs the folder screen by holding the chosen folder, the subfolders and topics stored under it,
 * the user's premium flag and two dialog flags, each exposed as read-only LiveData over a private
 * mutable copy. The screen should call onAppear each time it shows, because that refreshes premium
 * status and both lists and closes both dialogs. The premium-gated actions read the flag that
 * onAppear last stored, which is false until the first call.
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
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService

class FolderViewModel(application: Application, folder: Folder) : AndroidViewModel(application) {

    private val _isPremium = MutableLiveData(false)
    private val _isNewFolderShown = MutableLiveData(false)
    private val _isOverallShown = MutableLiveData(false)
    private val _hasNoItem = MutableLiveData(false)
    private val _folder = MutableLiveData(folder)
    private val _folders = MutableLiveData<List<Folder>>()
    private val _topics = MutableLiveData<List<Topic>>()

    val premium: LiveData<Boolean>
        get() = _isPremium
    val newFolderShown: LiveData<Boolean>
        get() = _isNewFolderShown
    val overallShown: LiveData<Boolean>
        get() = _isOverallShown
    val hasNoItem: LiveData<Boolean>
        get() = _hasNoItem
    val folder: LiveData<Folder>
        get() = _folder
    val folders: LiveData<List<Folder>>
        get() = _folders
    val topics: LiveData<List<Topic>>
        get() = _topics

    fun onAppear() {
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "folder")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "FolderActivity")
        }
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium
        fetchTopics()
        _isNewFolderShown.value = false
        _isOverallShown.value = false
    }

    fun fetchTopics() {
        // Both lists are read fresh from the database for the current folder's id, which may be
        // null, and sorted by the model types' natural order.
        _folders.value = DatabaseService.getInstance(getApplication()).fetchFolders(_folder.value?.id).sorted()
        _topics.value = DatabaseService.getInstance(getApplication()).fetchTopics(_folder.value?.id).sorted()
        // Elvis binds tighter than &&, so this is true only when each list is empty or missing; a
        // single subfolder or topic makes it false.
        _hasNoItem.value = _folders.value?.isEmpty() ?: true && _topics.value?.isEmpty() ?: true
    }

    fun startOverallSession() {
        if (_isPremium.value == true) {
            _isOverallShown.value = true
        }
    }

    fun getOverallSet(): List<Card> {
        val overallSettings = UserService.getInstance(getApplication()).overallSettings
        // Fetches twice as many of the oldest cards as the setting asks for, shuffles them and
        // keeps the setting's count, so a session is a random pick among old cards rather than
        // always the very oldest. For example, a setting of 10 reads 20 cards and keeps a random
        // 10, and if fewer than 10 come back, all of them are kept.
        return DatabaseService.getInstance(getApplication()).fetchOldestCards(overallSettings * 2, _folder.value?.id).shuffled().take(overallSettings)
    }

    fun onFolderUpdated() {
        // Reloads the folder by id so that edits show up; with no folder or no id, nothing
        // changes.
        _folder.value?.id?.let {
            _folder.value = DatabaseService.getInstance(getApplication()).fetchFolder(it)
        }
    }

    fun showNewFolder() {
        if (_isPremium.value == true) {
            _isNewFolderShown.value = true
        }
    }

}
