/*
 * Edits one card, new or existing, and saves or deletes it through CreateUpdateCardViewModel.
 * onCreate takes the card from the intent, hands it to the view model's factory, fills the two
 * fields from it and wires the save button. The delete menu item goes through a confirm dialog
 * first. Both save and delete finish the screen right after calling the view model, without
 * waiting for it, and set no result code.
 */
package me.pellania.latexcards.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.viewmodels.CreateUpdateCardViewModel
import me.pellania.latexcards.viewmodels.CreateUpdateCardViewModelFactory

class CreateUpdateCardActivity : AppCompatActivity() {

    private lateinit var viewModel: CreateUpdateCardViewModel
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An existing card comes as "card"; a new one (id -1) goes into the topic whose id is "topic"
        val card = intent.getSerializableExtra("card") as? Card ?: Card(
            topic = intent.getLongExtra("topic", -1L),
            title = "",
            content = "",
            lastSeen = System.currentTimeMillis()
        )

        // The card reaches the view model only through the factory; save later passes just the two
        // field texts.
        viewModel = ViewModelProvider(this, CreateUpdateCardViewModelFactory(application, card)).get(CreateUpdateCardViewModel::class.java)

        setContentView(R.layout.activity_create_update_card)

        // Id -1 marks the card built above as a new entry, so it gets the new-card title. A card
        // passed in under "card" gets the update title.
        setTitle(if (card.id == -1L) R.string.cards_new else R.string.cards_update)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        val cardTitleEditText: EditText = findViewById(R.id.card_title)
        val cardContentEditText: EditText = findViewById(R.id.card_content)
        val saveButton: Button = findViewById(R.id.save_button)
        cardTitleEditText.setText(card.title)
        cardContentEditText.setText(card.content)
        saveButton.setOnClickListener {
            viewModel.save(cardTitleEditText.text.toString(), cardContentEditText.text.toString())
            finish()
        }
        // Premium users see no banner, but the ad is still requested above before the first value
        // arrives.
        viewModel.getPremium().observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including the first one after onCreate.
        viewModel.onAppear()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_create_update, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up leaves the screen the same way the back button does.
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
        // No 666 result here: that code would close the topic screen too
        AlertDialog.Builder(this).setMessage(R.string.cards_delete_dialog)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.delete()
                // The screen closes with no result set, so the caller receives the default
                // canceled code.
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create().show()
    }

}
