/*
 * Shows an editable profile form (username, avatar, biography) backed by UpdateProfileViewModel.
 * The view model's LiveData drives the screen: profile fills the three fields, premium shows or
 * hides the ad banner, and isUploading swaps the save button for a spinner. Tapping save passes
 * the fields' current text to save, and onResume calls onAppear every time the screen becomes
 * visible again.
 */
package me.pellania.latexcards.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.viewmodels.UpdateProfileViewModel

class UpdateProfileActivity : AppCompatActivity() {

    private val viewModel: UpdateProfileViewModel by viewModels()

    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        // Title
        setTitle(R.string.profile_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Ads
        mAdView = findViewById(R.id.adView)
        // An ad request is made on every creation before premium status is known; the premium
        // observer only hides the banner and does not stop the load.
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Form
        val username = findViewById<EditText>(R.id.profile_username)
        val avatar = findViewById<EditText>(R.id.profile_avatar)
        val biography = findViewById<EditText>(R.id.profile_biography)
        val saveButton = findViewById<Button>(R.id.save_button)
        val loadingSpinner = findViewById<ProgressBar>(R.id.progressBar)

        // The text is read when the button is tapped, so the latest edits are sent even if the
        // observer filled the fields earlier.
        saveButton.setOnClickListener {
            viewModel.save(
                username.text.toString(),
                avatar.text.toString(),
                biography.text.toString()
            )
        }

        // Bind to view model
        viewModel.profile.observe(this) {
            // Update form fields
            username.setText(it.u)
            // Each new profile emission overwrites all three fields, including any unsaved edits.
            avatar.setText(it.a)
            biography.setText(it.b)
        }
        viewModel.premium.observe(this) {
            // Hide ads if premium
            mAdView.visibility = if (it) View.GONE else View.VISIBLE
        }
        viewModel.isUploading.observe(this) {
            // Hide/show spinner
            saveButton.visibility = if (it) View.GONE else View.VISIBLE
            // While uploading, the save button is gone, so it cannot be tapped again until
            // isUploading turns false.
            loadingSpinner.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including returns from other screens, not only on first
        // display.
        viewModel.onAppear()
    }

    /**
     * Handle back button
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The action bar's up arrow behaves exactly like the system back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
