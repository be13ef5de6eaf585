/*
 * Shares a topic: it builds a view model for the topic passed in the launching intent, then
 * mirrors the model's live data (premium flag, QR code bitmap, upload progress, failure,
 * permission request) into the layout. The share button starts generation and the save button
 * saves. updateVisibility switches between three states: a description with the share button,
 * upload progress, and the finished card with its QR code. A permission result for the
 * write-storage request code calls save again, and onResume forwards to the model's onAppear.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.viewmodels.TopicShareViewModel
import me.pellania.latexcards.viewmodels.TopicShareViewModelFactory

class TopicShareActivity : AppCompatActivity() {

    private lateinit var viewModel: TopicShareViewModel

    private lateinit var mAdView: AdView

    private lateinit var cardView: CardView
    private lateinit var qrCodeView: ImageView
    private lateinit var nameView: TextView
    private lateinit var cardsCountView: TextView
    private lateinit var saveButton: Button

    private lateinit var progressBar: ProgressBar
    private lateinit var uploadingView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var shareButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize the viewModel
        val topic = intent.getSerializableExtra("topic") as? Topic ?: Topic(-1L, "", null, 0)
        // The factory is only used when no model exists yet; ViewModelProvider keeps one instance
        // per activity across configuration changes, so the topic read on first creation is the
        // one kept.
        viewModel = ViewModelProvider(
            this,
            TopicShareViewModelFactory(application, topic)
        ).get(TopicShareViewModel::class.java)

        // Get views
        setContentView(R.layout.activity_topic_share)
        setTitle(R.string.cards_share_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mAdView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        cardView = findViewById(R.id.card_view)
        qrCodeView = findViewById(R.id.qrcode_view)
        nameView = findViewById(R.id.text_name)
        cardsCountView = findViewById(R.id.text_cards_count)
        saveButton = findViewById(R.id.save_button)

        progressBar = findViewById(R.id.progressBar)
        uploadingView = findViewById(R.id.text_uploading)
        descriptionView = findViewById(R.id.text_description)
        shareButton = findViewById(R.id.button_share)

        // Set up listeners
        viewModel.premium.observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }

        // The observers touch the lateinit views, so they are registered only after every
        // findViewById above has run.
        viewModel.qrCode.observe(this) { qrCode ->
            qrCodeView.setImageBitmap(qrCode)
            nameView.text = viewModel.topic.value?.name
            // The name and card count are read from the topic each time a QR code value arrives,
            // not when the topic itself changes.
            cardsCountView.text = String.format(getString(R.string.topics_cards_count), viewModel.topic.value?.cardsCount)
            updateVisibility(qrCode != null, viewModel.progress.value != null)
        }
        viewModel.progress.observe(this) { progress ->
            if (progress != null) {
                // The progress value is truncated to an Int for the bar; a null progress leaves
                // the bar's last value unchanged.
                progressBar.progress = progress.toInt()
            }
            // The QR code is read here because this observer fires on progress changes only.
            updateVisibility(viewModel.qrCode.value != null, progress != null)
        }
        viewModel.failure.observe(this) { failure ->
            if (failure) {
                // Only a true failure shows the toast; false is ignored.
                Toast.makeText(this, R.string.cards_share_uploading_error, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.askPermission.observe(this) { askPermission ->
            if (askPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSIONS_CODE_WRITE_STORAGE)
            }
        }

        // Set up actions
        shareButton.setOnClickListener { viewModel.generate() }
        saveButton.setOnClickListener { viewModel.save() }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onAppear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS_CODE_WRITE_STORAGE) {
            // For this request code, save runs again without checking grantResults.
            viewModel.save()
        }
    }

    // Helpers

    private fun updateVisibility(qrCode: Boolean, progress: Boolean) {
        // Three exclusive states: a QR code shows the card and save button only; no QR code with
        // progress (for example false, true) shows only the bar and uploading text; neither shows
        // the description and share button.
        cardView.visibility = if (qrCode) View.VISIBLE else View.GONE
        saveButton.visibility = if (qrCode) View.VISIBLE else View.GONE

        progressBar.visibility = if (!qrCode && progress) View.VISIBLE else View.GONE
        uploadingView.visibility = if (!qrCode && progress) View.VISIBLE else View.GONE

        descriptionView.visibility = if (!qrCode && !progress) View.VISIBLE else View.GONE
        // Equivalent to showing the button only when both flags are false.
        shareButton.visibility = if (qrCode || progress) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this storage request apart from other
         * permission results.
         */
        const val REQUEST_PERMISSIONS_CODE_WRITE_STORAGE = 666
    }

}
