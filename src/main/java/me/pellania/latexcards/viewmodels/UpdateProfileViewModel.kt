/*
 * Holds the state for the profile-editing screen and exposes it only as read-only LiveData. The
 * stored profile is loaded once at construction. onAppear logs a screen view and refreshes the
 * premium flag. save copies the edited fields into that same profile object and stores it through
 * UserService. It then authenticates with StorageService and uploads, and the uploading flag is
 * cleared when the upload task succeeds, when it fails, or when no task is returned at all.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import me.pellania.latexcards.R
import me.pellania.latexcards.models.ExportedProfile
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService

class UpdateProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val isPremiumData = MutableLiveData(false)
    private val uploadingData = MutableLiveData(false)
    private val profileData: MutableLiveData<ExportedProfile> = MutableLiveData()
    val premium: LiveData<Boolean> get() = isPremiumData
    val isUploading: LiveData<Boolean> get() = uploadingData
    val profile: LiveData<ExportedProfile> get() = profileData

    init {
        // Loaded only here, so save edits this instance in place rather than reloading it.
        profileData.value = UserService.getInstance(getApplication()).getUserProfile("")
    }

    fun onAppear() {
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "update_profile")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "UpdateProfileActivity")
        }

        // The premium flag is re-read every time the screen appears, so a change made elsewhere
        // shows up on return.
        isPremiumData.value = UserService.getInstance(getApplication()).isUserPremium
    }

    fun save(username: String, avatar: String, biography: String) {
        // The upload task's success or failure listener below sets this back to false, or no
        // task at all.
        uploadingData.value = true

        val profile = profileData.value
        // If no profile was loaded, the edits are discarded, but the authentication and upload
        // below still run.
        if (profile != null) {
            profile.u = username
            profile.b = biography
            profile.a = avatar
            UserService.getInstance(getApplication()).setUserProfile(profile)
        }

        StorageService.getInstance(getApplication()).authenticate {
            // uploadProfile may return null; only the second element, a task, is used, to attach
            // listeners.
            val upload = StorageService.getInstance(getApplication()).uploadProfile()
            upload?.second?.addOnSuccessListener {
                uploadingData.value = false
                Toast.makeText(
                    getApplication(),
                    R.string.profile_uploaded,
                    Toast.LENGTH_SHORT
                ).show()

                // The share event is logged only after a successful upload.
                Firebase.analytics.logEvent(FirebaseAnalytics.Event.SHARE) {
                    param(FirebaseAnalytics.Param.CONTENT_TYPE, "user")
                }
            }
            // The elvis branch runs only when the upload or its task is null, because
            // addOnFailureListener otherwise returns the task. Without it the uploading flag would
            // stay true.
            upload?.second?.addOnFailureListener {
                uploadingData.value = false
            } ?: run { uploadingData.value = false }
        }
    }

}
