/*
 * Shares one topic. generate authenticates with StorageService, exports the topic with its cards,
 * uploads the export and reports progress. On success it turns the upload's first value into a QR
 * code link, marks the topic uploaded, uploads the profile for premium users and logs a share
 * event. save later writes the second QR bitmap from that success as a JPEG into Pictures, through
 * MediaStore on Android 10 and later and through the public Pictures directory before that.
 * onAppear must run before generate, or the premium flag stays false.
 */
package me.pellania.latexcards.viewmodels

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import me.pellania.latexcards.R
import me.pellania.latexcards.extensions.generateQRCode
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService

class TopicShareViewModel(application: Application, topic: Topic) :
    AndroidViewModel(application) {

    private val _isPremium = MutableLiveData(false)
    private val _topic = MutableLiveData(topic)
    /**
     * Bitmap exposed for display; set on upload success to the first element of the generateQRCode
     * pair.
     */
    private val _qrcode = MutableLiveData<Bitmap>(null)
    /**
     * Not exposed; holds the second element of the pair and is the only bitmap save writes, so
     * saving before a successful generate writes no image and shows no toast.
     */
    private val _qrcodeOriginal = MutableLiveData<Bitmap>(null)
    private val _progress = MutableLiveData<Double>(null)
    private val _failure = MutableLiveData(false)
    /**
     * Set to true by hasWriteStoragePermission when the write permission is missing on older
     * systems.
     */
    private val _askPermission = MutableLiveData(false)

    val premium: LiveData<Boolean>
        get() = _isPremium

    val topic: LiveData<Topic>
        get() = _topic

    val qrCode: LiveData<Bitmap>
        get() = _qrcode

    val progress: LiveData<Double>
        get() = _progress

    val failure: LiveData<Boolean>
        get() = _failure

    val askPermission: LiveData<Boolean>
        get() = _askPermission

    fun onAppear() {
        // Analytics
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "topic_share")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "TopicShareActivity")
        }

        // Get premium status
        _isPremium.value = UserService.getInstance(getApplication()).isUserPremium
    }

    fun generate() {
        // Connect to Firebase
        StorageService.getInstance(getApplication()).authenticate {
            // Export Topic
            val cards = DatabaseService.getInstance(getApplication())
                .fetchCards(_topic.value!!.id)
            // The topic LiveData is filled from the non-null constructor argument and never
            // reassigned here, which the !! calls rely on.
            val export = _topic.value!!.export(cards)
            // Upload
            StorageService.getInstance(getApplication())
                .uploadTopic(export, _topic.value!!.id)?.apply {
                    // Computed in Double so the ratio is not truncated: 512 of 2048 bytes gives
                    // 25.0.
                    second.addOnProgressListener { snapshot ->
                        _progress.value =
                            100.0 * snapshot.bytesTransferred / snapshot.totalByteCount
                    }
                    second.addOnSuccessListener {
                        // Generate QRCode
                        val qrcode = ("latexcards://share_topic/" + first).generateQRCode()
                        _qrcode.value = qrcode.first
                        _qrcodeOriginal.value = qrcode.second
                        // Update local topic
                        DatabaseService.getInstance(getApplication())
                            .updateUploaded(_topic.value!!)
                        // Upload profile if premium user
                        if (_isPremium.value == true) {
                            // Only done when onAppear has already stored true for premium; a null
                            // or false flag skips the profile upload.
                            StorageService.getInstance(getApplication())
                                .uploadProfile()
                        }
                        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SHARE) {
                            param(
                                FirebaseAnalytics.Param.CONTENT_TYPE,
                                "topic"
                            )
                        }
                    }
                    second.addOnFailureListener {
                        _failure.value = true
                    }
                } ?: run {
                // Reached when uploadTopic returns null, so no listeners are attached and
                // observers get the same failure flag as for a failed upload.
                _failure.value = true
            }
        }
    }

    /**
     * Returns true on Android 10 and later and below Android 6; in between it checks
     * WRITE_EXTERNAL_STORAGE and, if it is not granted, raises askPermission so the UI can request
     * it, then returns false.
     */
    private fun hasWriteStoragePermission(): Boolean =
        // No check needed for Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) true
        // Check for other versions
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ActivityCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Ask for write storage permission
            _askPermission.value = true
            false
        } else true

    fun save() {
        // Check if we have permission to save
        if (!hasWriteStoragePermission()) {
            return
        }

        // Create stream
        val fileName = "qrcode_${System.currentTimeMillis()}.jpg"
        // Stays null when MediaStore insert returns no Uri or no stream opens, and then nothing is
        // written and no toast appears. Otherwise use closes the stream after compression, and the
        // toast shows only when compress reports true. The millisecond timestamp keeps repeated
        // saves from reusing a file name.
        var fos: OutputStream? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = getApplication<Application>().contentResolver
            resolver?.also {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val imageUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                fos = imageUri?.let { uri -> resolver.openOutputStream(uri) }
            }
        } else {
            val imagesDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, fileName)
            // Before Android 10 the file goes directly into the public Pictures directory, which
            // is why save checks the permission first on those versions.
            fos = FileOutputStream(image)
        }

        // Write
        val saved = fos?.use { stream ->
            _qrcodeOriginal.value?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }

        // Show success alert
        if (saved == true) Toast.makeText(getApplication(), R.string.cards_share_saved, Toast.LENGTH_SHORT).show()
    }

}
