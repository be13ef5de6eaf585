/*
 * Creates or edits a folder. The folder passed in the intent seeds a view model; when no folder is
 * passed, a blank one with id -1 is used instead. The view model handles saving, deleting, the
 * premium flag and the list of folders that can be parents. The screen shows the folder's name,
 * fills the parent spinner from the observed list and preselects a parent, then passes the typed
 * name and chosen parent id to the view model on save. Delete is reached from the options menu
 * through a confirmation dialog, and both save and delete close the screen right after calling the
 * view model.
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
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.SpinnerItem
import me.pellania.latexcards.viewmodels.CreateUpdateFolderViewModel
import me.pellania.latexcards.viewmodels.CreateUpdateFolderViewModelFactory

class CreateUpdateFolderActivity : AppCompatActivity() {

    private lateinit var viewModel: CreateUpdateFolderViewModel
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra, or one that is not a Folder, gives a blank folder with id -1L, which
        // the title check below treats as the create case.
        val folder = intent.getSerializableExtra("folder") as? Folder ?: Folder(-1L, "", null, 0)
        // Null unless the caller passed a Long under "parent"; when present it wins over the
        // folder's own parent for the initial spinner selection.
        val parentFolderId = intent.extras?.get("parent") as? Long

        // The factory is only used when no view model exists yet for this activity, so the
        // intent's folder seeds it on first creation.
        viewModel = ViewModelProvider(this, CreateUpdateFolderViewModelFactory(application, folder)).get(CreateUpdateFolderViewModel::class.java)

        setContentView(R.layout.activity_create_update_folder)

        setTitle(if (folder.id == -1L) R.string.folders_new else R.string.folders_update)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The banner is requested regardless of premium status; the premium observer below decides
        // whether it stays visible.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        val folderNameEditText: EditText = findViewById(R.id.folder_name)
        val folderParentSpinner: Spinner = findViewById(R.id.folder_parent)
        val saveButton: Button = findViewById(R.id.save_button)
        folderNameEditText.setText(folder.name)
        saveButton.setOnClickListener {
            viewModel.save(
                folderNameEditText.text.toString(),
                (folderParentSpinner.selectedItem as? SpinnerItem)?.folder?.id
            )
            finish()
        }
        viewModel.getPremium().observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }
        // Each emission replaces the adapter and applies the preselection again.
        viewModel.getFolders().observe(this) { folders ->
            folderParentSpinner.adapter = folders.toArrayAdapter(this)
            (parentFolderId ?: folder.parent)?.let { parent ->
                folders.indexOfFirst {
                    it.id == parent
                }.let { index ->
                    // Offset by one: the spinner's first entry is not a folder
                    folderParentSpinner.setSelection(index + 1)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Called on every resume, including the first one right after onCreate.
        viewModel.onAppear()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This menu provides the delete_button item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_create_update, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks up and delete taps as handled; any other item goes to the
        // superclass.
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
        // Nothing is deleted until the positive button is pressed; the negative button only
        // dismisses the dialog.
        AlertDialog.Builder(this).setMessage(R.string.folders_delete_dialog)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.delete()
                // Result code signalling the deletion to the caller; a new folder was never saved
                if (intent.hasExtra("folder")) setResult(666)
                finish()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create().show()
    }

}
