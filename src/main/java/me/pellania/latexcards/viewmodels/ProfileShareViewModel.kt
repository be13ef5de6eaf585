/*
 * Drives a profile-sharing screen. When the screen appears it stores the premium flag, uploads the
 * user's profile and reports upload progress. On success it turns the upload's identifier into a
 * share link and QR code bitmaps; on failure it raises the failure flag. The UI observes the
 * public LiveData mirrors of the private fields. save() writes the second QR bitmap to the
 * device's Pictures collection, so it has nothing to write until an upload has succeeded.
 */
package me.pellania.latexcards.viewmodels

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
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
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService

class ProfileShareViewModel(application: Application) : AndroidViewModel(application) {

    private val isPremium = MutableLiveData(false)
    private val _qrcode = MutableLiveData<Bitmap?>(null)
    /**
     * Second bitmap returned by generateQRCode; it is not exposed and is only read by save.
     */
    private val _qrcodeOriginal = MutableLiveData<Bitmap?>(null)
    /**
     * Upload percentage from 0 to 100; null until the first progress event arrives.
     */
    private val _progress = MutableLiveData<Double?>(null)
    private val _failure = MutableLiveData(false)
    private val _askPermission = MutableLiveData(false)

    val premium: LiveData<Boolean>
        get() = isPremium
    val qrCode: LiveData<Bitmap?>
        get() = _qrcode
    val progress: LiveData<Double?>
        get() = _progress
    val failure: LiveData<Boolean>
        get() = _failure
    val askPermission: LiveData<Boolean>
        get() = _askPermission

    /**
     * Each call logs a screen view and starts a new authentication and upload.
     */
    fun onAppear() {
        // Analytics
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, "profile_share")
            param(FirebaseAnalytics.Param.SCREEN_CLASS, "ProfileShareActivity")
        }

        isPremium.value = UserService.getInstance(getApplication()).isUserPremium

        generate()
    }

    private fun generate() {
        // The upload is started inside the authentication callback rather than directly.
        StorageService.getInstance(getApplication()).authenticate {
            // A null result means no upload was started. Otherwise first is the identifier put
            // into the share link and second is the upload task whose listeners follow.
            val task = StorageService.getInstance(getApplication()).uploadProfile()
            if (task != null) {
                // Percentage as a double, e.g. 512 of 2048 bytes transferred gives 512 * 100.0 /
                // 2048 = 25.0.
                task.second.addOnProgressListener { taskSnapshot ->
                    _progress.value = taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount
                }
                task.second.addOnSuccessListener {
                    // generateQRCode yields a pair of bitmaps: the first is shown on screen and
                    // the second is kept for save.
                    val qrcode = "latexcards://share_user/${task.first}".generateQRCode()
                    _qrcode.value = qrcode.first
                    _qrcodeOriginal.value = qrcode.second

                    // Analytics
                    Firebase.analytics.logEvent(FirebaseAnalytics.Event.SHARE) {
                        param(FirebaseAnalytics.Param.CONTENT_TYPE, "user")
                    }
                }
                task.second.addOnFailureListener {
                    _failure.value = true
                }
            } else {
                _failure.value = true
            }
        }
    }

    /**
     * Returns false and sets askPermission only on Android M through P when WRITE_EXTERNAL_STORAGE
     * is not granted. From Q the MediaStore insert in save needs no such permission, and below M
     * the permission is granted at install time.
     */
    private fun hasWriteStoragePermission(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                true
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                if (ActivityCompat.checkSelfPermission(
                        getApplication(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED) {
                    _askPermission.value = true
                    false
                } else {
                    true
                }
            }
            else -> {
                true
            }
        }
    }

    /**
     * When permission is missing it returns without writing anything, and nothing here retries the
     * save.
     */
    fun save() {
        // Check permission before doing anything
        if (!hasWriteStoragePermission()) return

        // Current epoch milliseconds in the name keep repeated saves from reusing the same file
        // name.
        val file = "qrcode_${System.currentTimeMillis()}.jpg"
        var fos: OutputStream? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getApplication<Application>().contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, file)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                // If insert returns null, fos stays null and the later use block is skipped.
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                fos = imageUri?.let { resolver.openOutputStream(it) }
            }
        } else {
            // Before Q the file is written straight into the public Pictures directory.
            @Suppress("DEPRECATION")
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, file)
            fos = FileOutputStream(image)
        }

        // use closes the stream even if compress throws. saved is null when there is no stream or
        // no bitmap, and is otherwise compress's Boolean result.
        val saved = fos?.use {
            _qrcodeOriginal.value?.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }

        // The toast appears only when the JPEG was actually written.
        if (saved == true) Toast.makeText(
            getApplication(),
            R.string.cards_share_saved,
            Toast.LENGTH_SHORT
        ).show()
    }

}
