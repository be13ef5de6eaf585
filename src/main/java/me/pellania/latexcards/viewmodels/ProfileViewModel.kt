/*
 * Shows another user's exported profile. When the screen appears it stores the premium flag and
 * groups the profile's topics by folder for display. downloadTopic fetches one topic from storage
 * and imports it into the local database. A topic's id sits in the downloading list while its
 * fetch runs and is added to the downloaded list on success, so the UI can mark each topic's
 * state.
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
import me.pellania.latexcards.models.ExportedProfile
import me.pellania.latexcards.models.ExportedProfileFolder
import me.pellania.latexcards.models.ExportedProfileTopic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService

class ProfileViewModel(
    application: Application,
    profile: ExportedProfile
) : AndroidViewModel(application) {

    private val isPremium = MutableLiveData(false)
    private val _profile = MutableLiveData(profile)
    // First entry (null folder) holds topics without a folder, then one entry per folder
    private val _folders = MutableLiveData<List<Pair<ExportedProfileFolder?, List<ExportedProfileTopic>>>>()
    private val _downloadingTopics = MutableLiveData<ArrayList<Long>>(ArrayList())
    private val _downloadedTopics = MutableLiveData<ArrayList<Long>>(ArrayList())

    val premium: LiveData<Boolean>
        get() = isPremium
    val profile: LiveData<ExportedProfile>
        get() = _profile
    val folders: LiveData<List<Pair<ExportedProfileFolder?, List<ExportedProfileTopic>>>>
        get() = _folders
    val downloadingTopics: LiveData<ArrayList<Long>>
        get() = _downloadingTopics
    val downloadedTopics: LiveData<ArrayList<Long>>
        get() = _downloadedTopics

    fun onAppear() {
        // Analytics
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "profile")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "ProfileActivity")
        }

        isPremium.value = UserService.getInstance(getApplication()).isUserPremium

        initFolders()
    }

    /**
     * Empty groups are dropped, including the folderless one. Example: topics A (p null) and B (p
     * 3) with folders 3 and 5 give [(null, [A]), (folder 3, [B])], and folder 5 disappears.
     */
    private fun initFolders() {
        _folders.value = (
                listOf(
                    Pair(
                        null,
                        _profile.value?.t?.filter { it.p == null }?.sorted() ?: ArrayList()
                    )
                ) + (
                _profile.value?.f?.map { folder ->
                    Pair(
                        folder,
                        _profile.value?.t?.filter{ it.p == folder.i }?.sorted() ?: ArrayList()
                    )
                }.orEmpty()
            )
        ).filter{ it.second.isNotEmpty() }
    }

    /**
     * Both id lists are changed in place and their LiveData value is never reassigned.
     * completionHandler gets true only after the import, and false when storage returns null.
     */
    fun downloadTopic(
        topic: ExportedProfileTopic,
        completionHandler: (Boolean) -> Unit
    ) {
        // Add topic to list of topics currently downloading
        _downloadingTopics.value?.add(topic.i)

        // Download the topic
        StorageService.getInstance(getApplication()).downloadTopic(
            StorageService.getInstance(getApplication())
                .getTopicDocument(topic.i, _profile.value!!.i)
                .path
        ) {
            // Runs whether or not the download succeeded. If the same topic was started twice,
            // remove drops only one of its ids.
            _downloadingTopics.value?.remove(topic.i)
            if (it != null) {
                DatabaseService.getInstance(getApplication()).importTopic(it)

                // Analytics
                Firebase.analytics.logEvent("import_topic") {}

                // Only topics imported during this view model's life are listed; earlier imports
                // are not looked up.
                _downloadedTopics.value?.add(topic.i)
                completionHandler(true)
            } else {
                completionHandler(false)
            }
        }
    }

}
