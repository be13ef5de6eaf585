/*
 * Creates or edits a topic. The topic passed in the intent seeds a view model; when none is
 * passed, a blank topic with id -1 is used instead. The view model handles saving, deleting, the
 * premium flag and the folders a topic can sit in. The screen shows the topic name, fills the
 * parent spinner from the observed folder list and preselects a folder, then gives the typed name
 * and chosen folder id to the view model on save. Delete comes from the options menu through a
 * confirmation dialog, and both save and delete close the screen right after the view model call.
 */
package me.pellania.latexcards.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.extensions.toArrayAdapter
import me.pellania.latexcards.models.SpinnerItem
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.viewmodels.CreateUpdateTopicViewModel
import me.pellania.latexcards.viewmodels.CreateUpdateTopicViewModelFactory

class CreateUpdateTopicActivity : AppCompatActivity() {

    private lateinit var viewModel: CreateUpdateTopicViewModel
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An absent extra, or one that is not a Topic, gives a blank topic with id -1L, which
        // selects the "new" title below.
        val topic = intent.getSerializableExtra("topic") as? Topic ?: Topic(-1L, "", null, 0)
        // Null unless a Long was passed under "parent"; when set it takes precedence over the
        // topic's own parent for the initial selection.
        val parentFolderId = intent.extras?.get("parent") as? Long

        // The factory only runs when this activity has no view model yet, so the intent's topic
        // seeds it on first creation.
        viewModel = ViewModelProvider(this, CreateUpdateTopicViewModelFactory(application, topic)).get(CreateUpdateTopicViewModel::class.java)

        setContentView(R.layout.activity_create_update_topic)

        setTitle(if (topic.id == -1L) R.string.topics_new else R.string.topics_update)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The ad is always requested; the premium observer below hides the view for premium users.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        val topicNameEditText: EditText = findViewById(R.id.topic_name)
        val topicParentSpinner: Spinner = findViewById(R.id.topic_parent)
        val saveButton: Button = findViewById(R.id.save_button)
        topicNameEditText.setText(topic.name)
        saveButton.setOnClickListener {
            viewModel.save(
                topicNameEditText.text.toString(),
                (topicParentSpinner.selectedItem as? SpinnerItem)?.folder?.id
            )
            finish()
        }
        viewModel.getPremium().observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }
        // Every emission sets a new adapter and redoes the preselection.
        viewModel.getFolders().observe(this) { folders ->
            topicParentSpinner.adapter = folders.toArrayAdapter(this)
            (parentFolderId ?: topic.parent)?.let { parent ->
                folders.indexOfFirst {
                    it.id == parent
                }.let { index ->
                    // Offset by one: the spinner's first entry is not a folder
                    topicParentSpinner.setSelection(index + 1)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on each resume, the first one right after onCreate included.
        viewModel.onAppear()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu holds the delete_button item that onOptionsItemSelected reacts to.
        menuInflater.inflate(R.menu.menu_create_update, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up and delete return true as handled; other items fall through to the superclass.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.delete_button -> {
                preDelete()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun preDelete() {
        // Deletion waits for the positive button; cancel only closes the dialog.
        AlertDialog.Builder(this).setMessage(R.string.topics_delete_dialog)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.delete()
                // Result code signalling the deletion to the caller; a new topic was never saved
                if (intent.hasExtra("topic")) setResult(666)
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create().show()
    }

}
