package me.pellania.latexcards.services

import android.content.Context

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import com.google.firebase.storage.ktx.storageMetadata

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import me.pellania.latexcards.models.ExportedProfile
import me.pellania.latexcards.models.ExportedTopic
import me.pellania.latexcards.models.SingletonHolder

/**
 * Class handling storage operations, using Firebase Storage
 */
class StorageService private constructor(val context: Context) {

    // Singleton instance
    companion object : SingletonHolder<StorageService, Context>(::StorageService)

    // Current Firebase authenticated user
    private var user: FirebaseUser? = null

    // Firebase Storage
    private val storage = Firebase.storage

    /**
     * Authenticate the user, so configure current user
     */
    fun authenticate(completionHandler: () -> Unit) {
        // An already-set user skips sign-in, so the handler runs at once on the calling thread
        // instead of from the task listener.
        user?.let {
            return completionHandler()
        }
        Firebase.auth.signInAnonymously()
            .addOnCompleteListener {
                // The signed-in user is cached here, so later authenticate calls and uploads reuse
                // it without signing in again. A failed sign-in leaves it null, so uploads fail.
                if (it.isSuccessful) user = it.result.user
                completionHandler()
            }
    }

    /**
     * Get Firebase Storage reference for the given topic id and user id
     */
    fun getTopicDocument(topic: Long, uid: String): StorageReference {
        // The path is user/<uid>/share_topic_<topic>.json. For example, topic 42 and uid "abc"
        // give "user/abc/share_topic_42.json".
        return storage.reference.child("user")
            .child(uid)
            .child("share_topic_$topic.json")
    }

    /**
     * Get Firebase Storage reference for the given user id (get profile document)
     */
    fun getProfileDocument(uid: String): StorageReference {
        return storage.reference.child("user")
            .child(uid)
            .child("share_user.json")
    }

    /**
     * Get the link of the current authenticated user's profile
     */
    fun getProfileLink(): String? = user?.let { "https://www.flashdeck.example/user/${it.uid}" }

    /**
     * Upload a topic to Firebase Storage
     * @param topic Topic content
     * @param id id of the topic to upload
     * @return null if upload impossible (e.g. not authenticated), a pair of
     * file id in Firebase Storage and file upload task as second argument
     */
    fun uploadTopic(topic: ExportedTopic, id: Long): Pair<String, UploadTask>? {
        // Returns null when authenticate has not yet stored a user. Nothing is uploaded in that
        // case.
        return user?.let {
            val jsonData = Json.encodeToString(topic)
            val document = getTopicDocument(id, it.uid)
            val metadata = storageMetadata { contentType = "application/json" }
            // The returned path is the id that download resolves again through
            // storage.reference.child. The upload is only started here, and the caller follows the
            // task.
            return Pair(document.path, document.putBytes(jsonData.encodeToByteArray(), metadata))
        }
    }

    /**
     * Upload the current public profile
     * @return null if upload impossible (e.g. not authenticated), a pair of
     * file id in Firebase Storage and file upload task as second argument
     */
    fun uploadProfile(): Pair<String, UploadTask>? {
        return user?.let {
            // The profile is rebuilt from current settings and database contents on every upload,
            // so it reflects the state at upload time.
            val jsonData = Json.encodeToString(
                UserService.getInstance(context).getUserProfile(it.uid)
            )
            val document = getProfileDocument(it.uid)
            val metadata = storageMetadata { contentType = "application/json" }
            return Pair(document.path, document.putBytes(jsonData.encodeToByteArray(), metadata))
        }
    }

    /**
     * Download a file from Firebase Storage
     * @param path The file id in Firebase Storage
     * @param completionHandler Handle result
     */
    private fun download(path: String, completionHandler: (String?) -> Unit) {
        // The size limit is 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB). A larger file fails,
        // and the handler gets null.
        storage.reference.child(path).getBytes(1024 * 1024 * 1024)
            .addOnFailureListener { completionHandler(null) }
            .addOnCompleteListener {
                // Failures are already reported by the failure listener
                if (it.isSuccessful) completionHandler(String(it.result))
            }
    }

    /**
     * Download a topic from Firebase Storage
     * @param path The file id in Firebase Storage
     * @param completionHandler Handle result
     */
    fun downloadTopic(path: String, completionHandler: (ExportedTopic?) -> Unit) {
        download(path) {
            // Both a failed download and content that does not decode reach the handler as null,
            // so callers cannot tell them apart.
            try {
                completionHandler(it?.let { json ->
                    Json.decodeFromString<ExportedTopic>(json)
                })
            } catch (e: Exception) {
                completionHandler(null)
            }
        }
    }

    /**
     * Download a profile from Firebase Storage
     * @param path The file id in Firebase Storage
     * @param completionHandler Handle result
     */
    fun downloadProfile(path: String, completionHandler: (ExportedProfile?) -> Unit) {
        download(path) {
            try {
                completionHandler(it?.let { json ->
                    Json.decodeFromString<ExportedProfile>(json)
                })
            } catch (e: Exception) {
                completionHandler(null)
            }
        }
    }

}
