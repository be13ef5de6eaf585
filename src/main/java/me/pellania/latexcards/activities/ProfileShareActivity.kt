/*
 * Shows a profile QR code supplied by ProfileShareViewModel, with an upload progress display until
 * the code exists, and lets the user save it. The activity only mirrors the view model's LiveData
 * (premium, qrCode, progress, failure, askPermission) into its views. It sends events back through
 * onAppear on each resume, and through save from the button or after a storage permission answer.
 * Which views are visible depends on qrCode and progress together, so each of those two observers
 * reads the other's current value before calling updateVisibility.
 */
package me.pellania.latexcards.activities

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.viewmodels.ProfileShareViewModel

class ProfileShareActivity : AppCompatActivity() {

    companion object {

        /**
         * Identifies the storage permission request so onRequestPermissionsResult can send that
         * answer back to save.
         */
        const val REQUEST_PERMISSIONS_CODE_WRITE_STORAGE: Int = 666

    }

    /**
     * Obtained through viewModels(), so the same instance and its LiveData values are kept across
     * configuration changes such as rotation.
     */
    private val viewModel: ProfileShareViewModel by viewModels()

    private lateinit var mAdView: AdView
    private lateinit var cardView: CardView
    private lateinit var qrCodeView: ImageView
    private lateinit var saveButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var uploadingView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initiate Activity
        setContentView(R.layout.activity_profile_share)
        setTitle(R.string.profile_share_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initiate Views
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        cardView = findViewById(R.id.card_view)
        qrCodeView = findViewById(R.id.qrcode_view)
        saveButton = findViewById(R.id.save_button)
        progressBar = findViewById(R.id.progressBar)
        uploadingView = findViewById(R.id.text_uploading)

        // If premium state changes
        viewModel.premium.observe(this) {
            // Update AdView
            if (it) {
                mAdView.visibility = View.GONE
            } else {
                mAdView.visibility = View.VISIBLE
            }
        }

        // If QR Code changes
        viewModel.qrCode.observe(this) {
            // Update UI
            qrCodeView.setImageBitmap(it)
            // Progress is read from its current value because this observer runs only when the QR
            // code changes.
            updateVisibility(
                qrCode = it != null,
                progress = viewModel.progress.value != null
            )
        }

        // If progress changes
        viewModel.progress.observe(this) {
            // Update UI
            it?.let {
                // toInt truncates the value, so 42.9 shows as 42; a null value leaves the bar
                // where it was.
                progressBar.progress = it.toInt()
            }
            // The QR code is read here because this observer fires on progress changes only.
            updateVisibility(
                qrCode = viewModel.qrCode.value != null,
                progress = it != null
            )
        }

        // If failure changes
        viewModel.failure.observe(this) {
            // Show error message
            if (it) {
                // Shown only when failure is true; a false value does nothing.
                Toast.makeText(
                    this,
                    R.string.profile_share_uploading_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // If ask permission change
        viewModel.askPermission.observe(this) {
            // Request permission if required
            if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // requestPermissions exists only from API 23, so on older versions this observer
                // does nothing.
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSIONS_CODE_WRITE_STORAGE
                )
            }
        }

        // On click on save button
        saveButton.setOnClickListener {
            // Call view model to save QR Code
            viewModel.save()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on creation, so the view model is told each time the
        // screen comes back into view.
        viewModel.onAppear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle back to previous activity
        when (item.itemId) {
            android.R.id.home -> {
                // Makes the action bar's up arrow behave like the system back button.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // grantResults is not checked here; any answer to this request code calls save again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Receive permission result
        if (requestCode == REQUEST_PERMISSIONS_CODE_WRITE_STORAGE) {
            // Call view model to save QR Code
            viewModel.save()
        }
    }

    /**
     * With qrCode true, the card and save button show and both progress views hide. With qrCode
     * false and progress true, only the progress bar and uploading text show. With both false, all
     * four views are hidden.
     */
    private fun updateVisibility(qrCode: Boolean, progress: Boolean) {
        // Change visibility of views
        cardView.visibility = if (qrCode) View.VISIBLE else View.GONE
        saveButton.visibility = if (qrCode) View.VISIBLE else View.GONE
        progressBar.visibility = if (qrCode || !progress) View.GONE else View.VISIBLE
        uploadingView.visibility = if (qrCode || !progress) View.GONE else View.VISIBLE
    }

}
