/*
 * Backs the home screen: onAppear schedules reminder notifications, sets the shared API host, logs
 * a screen view and loads folders, topics and counts from DatabaseService into LiveData that the
 * UI observes. Premium-only actions check the cached premium flag and either open the feature or
 * raise the unlock-premium prompt. onOpenURL routes incoming links to a profile or topic download,
 * a topic upload or a saved web-import path, and reports progress through importStatus. onAppear
 * is expected to run first, because it sets the premium flag that the gates and analytics read and
 * assigns the global APIConfiguration.current.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.util.Locale
import java.util.concurrent.TimeUnit
import me.pellania.apirequest.request.APIConfiguration
import me.pellania.apirequest.request.APIRequest
import me.pellania.apirequest.request.APIResponseStatus
import me.pellania.latexcards.R
import me.pellania.latexcards.extensions.ExportedTopicExtension
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.ExportedProfile
import me.pellania.latexcards.models.ExportedTopic
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.ImportStatus
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService
import me.pellania.latexcards.workers.NotificationsWorker
import org.json.JSONObject

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    // LiveData's

    private val _isPremium = MutableLiveData(false)
    /**
     * Each private MutableLiveData is exposed read-only through a getter, so only this view model
     * changes it; premium starts false until onAppear copies it from UserService.
     */
    val premium: LiveData<Boolean> get() = _isPremium

    private val _isNewFolderShown = MutableLiveData(false)
    val newFolderShown: LiveData<Boolean> get() = _isNewFolderShown

    private val _isOverallShown = MutableLiveData(false)
    val overallShown: LiveData<Boolean> get() = _isOverallShown

    private val _isUnlockPremiumShown = MutableLiveData(false)
    /**
     * Set true when a user without premium tries a premium-only action; onAppear clears it again.
     */
    val unlockPremiumShown: LiveData<Boolean> get() = _isUnlockPremiumShown

    // Fetched data

    private val _hasNoItem = MutableLiveData(false)
    /**
     * True only when both the folder list and the topic list are empty or null.
     */
    val hasNoItem: LiveData<Boolean> get() = _hasNoItem

    private val _folders = MutableLiveData<List<Folder>>()
    val folders: LiveData<List<Folder>> get() = _folders

    private val _topics = MutableLiveData<List<Topic>>()
    val topics: LiveData<List<Topic>> get() = _topics

    private val _topicsCount = MutableLiveData(0L)
    val topicsCount: LiveData<Long> get() = _topicsCount

    private val _cardsCount = MutableLiveData(0L)
    val cardsCount: LiveData<Long> get() = _cardsCount

    private val _importStatus = MutableLiveData<ImportStatus?>(null)
    /**
     * Null until a link-driven import starts, then LOADING, and later LOADED, UPLOADED or ERROR
     * depending on which path ran.
     */
    val importStatus: LiveData<ImportStatus?> get() = _importStatus

    private val _shownProfile = MutableLiveData<ExportedProfile?>(null)
    val shownProfile: LiveData<ExportedProfile?> get() = _shownProfile

    private val _webImportPath = MutableLiveData<String?>(null)
    /**
     * Holds the path from a web_import link for importWebTopic(topic); nothing here clears it
     * after an upload.
     */
    val webImportPath: LiveData<String?> get() = _webImportPath

    // Methods

    fun onAppear() {
        // Create notification requests
        createNotificationRequest(
            R.string.notification_reminder_title,
            R.string.notification_reminder_body,
            2
        )
        // Both reminders share the body text, and the delay in days also names the unique work, so
        // the 2-day and 7-day requests don't replace each other.
        createNotificationRequest(
            R.string.notification_reminder2_title,
            R.string.notification_reminder_body,
            7
        )

        // Set API configuration
        APIConfiguration.current = APIConfiguration("www.studydeck.example")

        // Send analytics information
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "home")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        }

        // The premium flag is set before fetchTopics because fetchTopics reports it as a user
        // property.
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium
        fetchTopics()
        _isNewFolderShown.value = false
        _isOverallShown.value = false
        _isUnlockPremiumShown.value = false
    }

    private fun fetchTopics() {
        _folders.value = DatabaseService.getInstance(getApplication()).fetchFolders(null).sorted()
        _topics.value = DatabaseService.getInstance(getApplication()).fetchTopics(null).sorted()
        _topicsCount.value = DatabaseService.getInstance(getApplication()).countTopics()
        _cardsCount.value = DatabaseService.getInstance(getApplication()).countCards()
        // For example, zero folders and three topics gives false.
        _hasNoItem.value = _folders.value.isNullOrEmpty() && _topics.value.isNullOrEmpty()

        // Send analytics information
        Firebase.analytics.setUserProperty("custom_premium", _isPremium.value?.toString())
        // These values are read back from the LiveData set just above, so the user properties
        // match what the screen shows.
        Firebase.analytics.setUserProperty("custom_topics_count", _topicsCount.value?.toString())
        Firebase.analytics.setUserProperty("custom_cards_count", _cardsCount.value?.toString())
    }

    /**
     * Overall review is premium-only: premium users open it, and everyone else gets the unlock
     * prompt instead.
     */
    fun startOverallSession() {
        if (_isPremium.value == true) {
            _isOverallShown.value = true
        } else {
            _isUnlockPremiumShown.value = true
        }
    }

    /**
     * Picks a random subset of the oldest cards by fetching twice the configured size, shuffling,
     * and keeping the first size entries. With a setting of 10, up to 20 cards are fetched and 10
     * are returned; if only 7 exist, all 7 come back in shuffled order.
     */
    fun getOverallSet(): List<Card> {
        val size = UserService.getInstance(getApplication()).overallSettings
        val list = DatabaseService.getInstance(getApplication()).fetchOldestCards(size * 2, null).shuffled()
        return if (list.size > size) {
            list.subList(0, size)
        } else {
            list
        }
    }

    /**
     * Applies the same premium gate as startOverallSession, here to creating a folder.
     */
    fun showNewFolder() {
        if (_isPremium.value == true) {
            _isNewFolderShown.value = true
        } else {
            _isUnlockPremiumShown.value = true
        }
    }

    /**
     * Imports the bundled example topic, then reloads so that the lists, counts and hasNoItem
     * include it.
     */
    fun importExample() {
        DatabaseService.getInstance(getApplication()).importTopic(
            ExportedTopicExtension.getExample(getApplication())
        )
        fetchTopics()
    }

    /**
     * Routes a deep link by scheme and host; links without a path are ignored, and unknown hosts
     * have no effect.
     */
    fun onOpenURL(url: Uri) {
        if (url.path == null) {
            return
        }

        if (url.scheme == "latexcards") {
            if (url.host == "share_topic") {
                // The full URL path, including its leading slash, is passed on unchanged.
                downloadTopic(url.path!!)
            } else if (url.host == "share_user") {
                downloadProfile(url.path!!)
            } else if (url.host == "web_import") {
                importWebTopic(url.path!!)
            } else if (url.host == "web_download") {
                downloadWebTopic(url.path!!)
            }
        } else if (url.scheme == "https" && (url.host == "studydeck.example" || url.host == "www.studydeck.example")) {
            val pathSegments = url.pathSegments.toMutableList()
            // Skip a leading language segment
            if (pathSegments.firstOrNull() in Locale.getAvailableLocales().map { it.language }) {
                pathSegments.removeFirst()
            }

            if (pathSegments.firstOrNull() == "user") {
                // The last segment is taken as the user id and turned into a storage document path
                // for downloadProfile.
                pathSegments.lastOrNull()?.let { uid ->
                    downloadProfile(StorageService.getInstance(getApplication()).getProfileDocument(uid).path)
                }
            }
        }
    }

    private fun downloadTopic(path: String) {
        // LOADING is set before the asynchronous download starts; the callback sets LOADED after
        // storing the topic and refreshing the lists, or ERROR when no topic came back.
        _importStatus.value = ImportStatus.LOADING
        StorageService.getInstance(getApplication()).downloadTopic(path) { topic ->
            if (topic != null) {
                DatabaseService.getInstance(getApplication()).importTopic(topic)
                Firebase.analytics.logEvent("import_topic") {}
                _importStatus.value = ImportStatus.LOADED
                fetchTopics()
            } else {
                _importStatus.value = ImportStatus.ERROR
            }
        }
    }

    private fun downloadProfile(path: String) {
        _importStatus.value = ImportStatus.LOADING
        // On success this only publishes the profile to shownProfile; importStatus changes here
        // only when the download fails.
        StorageService.getInstance(getApplication()).downloadProfile(path) { profile ->
            if (profile != null) {
                _shownProfile.value = profile
            } else {
                _importStatus.value = ImportStatus.ERROR
            }
        }
    }

    /**
     * This only records the path; the upload waits until importWebTopic is called with a topic.
     */
    private fun importWebTopic(path: String) {
        _webImportPath.value = path
    }

    fun importWebTopic(topic: Topic) {
        // Without a saved web_import path there is nowhere to upload, so the call returns without
        // doing anything.
        val path = _webImportPath.value ?: return
        // The topic is exported together with its cards, fetched by topic id, and sent as JSON in
        // a POST to the saved path.
        val exportedTopic = topic.export(DatabaseService.getInstance(getApplication()).fetchCards(topic.id))
        APIRequest("POST", path).withBody(exportedTopic.toJSON()).execute { _, status ->
            if (status == APIResponseStatus.CREATED) {
                _importStatus.value = ImportStatus.UPLOADED
            } else {
                _importStatus.value = ImportStatus.ERROR
            }
        }
    }

    private fun downloadWebTopic(path: String) {
        _importStatus.value = ImportStatus.LOADING
        APIRequest("GET", path).execute { data, _ ->
            val topic = (data as? JSONObject)?.let { ExportedTopic.parse(it) }
            // The response is used only when it is a JSON object that ExportedTopic.parse turns
            // into a topic; otherwise the import is marked ERROR.
            if (topic != null) {
                DatabaseService.getInstance(getApplication()).importTopic(topic)
                Firebase.analytics.logEvent("import_topic") {}
                _importStatus.value = ImportStatus.LOADED
                fetchTopics()
            } else {
                _importStatus.value = ImportStatus.ERROR
            }
        }
    }

    /**
     * Schedules one NotificationsWorker run after the given number of days and passes the title
     * and body string resource ids as input. Because of REPLACE, each call cancels any pending
     * request with the same name and enqueues a new one, so the countdown restarts every time
     * onAppear runs; days 2, for example, gives the name latexcards_notification_2.
     */
    private fun createNotificationRequest(title: Int, body: Int, days: Int) {
        // Create input data for worker
        val data = Data.Builder()
            .putInt("title", title)
            .putInt("body", body)
            .build()

        // Create worker request
        val workRequest = OneTimeWorkRequestBuilder<NotificationsWorker>()
            .setInitialDelay(days.toLong(), TimeUnit.DAYS)
            .setInputData(data)
            .build()

        // Enqueue work request
        WorkManager.getInstance(getApplication())
            .enqueueUniqueWork("latexcards_notification_$days", ExistingWorkPolicy.REPLACE, workRequest)
    }

}
