/*
 * Shows one folder's subfolders and topics in a single grid, with a banner ad that is hidden for
 * premium users. The folder passed in the intent seeds FolderViewModel. LiveData observers then
 * refresh the two adapters, keep the title current, close the screen when the folder becomes null,
 * and launch the game or folder-creation screen when the view model raises a flag. Every child
 * screen is started through newItemRequest, whose callback refetches data when the child returns,
 * so edits made elsewhere show up here.
 */
package me.pellania.latexcards.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.viewmodels.FolderViewModel
import me.pellania.latexcards.viewmodels.FolderViewModelFactory
import me.pellania.latexcards.views.GridAutoFitLayoutManager
import me.pellania.latexcards.views.PaddingRecyclerViewAdapter
import java.io.Serializable

@Suppress("PrivatePropertyName")
class FolderActivity : AppCompatActivity() {

    private lateinit var mAdView : AdView

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewModel: FolderViewModel
    private lateinit var layoutManager: GridAutoFitLayoutManager
    private lateinit var folderAdapter: FoldersRecyclerViewAdapter
    private lateinit var topicAdapter: TopicsRecyclerViewAdapter

    /**
     * This is a property because result callbacks must be registered before the activity reaches
     * STARTED. The callback runs for every result code, not only success.
     */
    private val newItemRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 666) {
            // A child returning 666 also closes this screen. The refetch below still runs after
            // finish is requested.
            finish()
        }
        // Topics are refetched explicitly, while the folder refresh goes through onFolderUpdated.
        // Together they cover both lists and the folder's own data after any child screen.
        viewModel.fetchTopics()
        viewModel.onFolderUpdated()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up view models
        val folder = intent.getSerializableExtra("folder") as? Folder
            ?: Folder(-1, "", null, 0)
        // If the extra is missing or is not a Folder, the factory gets a placeholder with id -1.
        // ViewModelProvider keeps the same view model across configuration changes, so the
        // factory's folder only matters when it is first created.
        viewModel = ViewModelProvider(
            this,
            FolderViewModelFactory(application, folder)
        )[FolderViewModel::class.java]

        // Set up layout and title
        setContentView(R.layout.activity_folder)
        // The title starts from the intent's folder. The folder observer below replaces it once
        // the view model publishes a value.
        title = folder.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set up banner
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        // The ad is requested even for premium users. The premium observer only changes the view's
        // visibility.
        mAdView.loadAd(adRequest)

        // Init recyclerview and adapters
        recyclerView = findViewById(R.id.recyclerView)
        layoutManager = GridAutoFitLayoutManager(this)
        folderAdapter = FoldersRecyclerViewAdapter(viewModel)
        topicAdapter = TopicsRecyclerViewAdapter(viewModel)
        recyclerView.layoutManager = layoutManager
        // Order matters: folders come first, then topics, then a trailing padding item.
        // ConcatAdapter passes each adapter positions local to that adapter, so both adapters
        // index their own lists from 0.
        recyclerView.adapter = ConcatAdapter(folderAdapter, topicAdapter, PaddingRecyclerViewAdapter())

        // Observe data
        viewModel.premium.observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }
        viewModel.folders.observe(this) {
            // The adapters hold no copy of the list; they read the LiveData value at bind time. A
            // full notifyDataSetChanged is therefore the only signal they get.
            folderAdapter.notifyDataSetChanged()
        }
        viewModel.topics.observe(this) {
            topicAdapter.notifyDataSetChanged()
        }

        // Observe activity responses
        viewModel.folder.observe(this) {
            // A null folder closes the screen; any non-null value renames it.
            if (it != null) {
                title = it.name
            } else {
                finish()
            }
        }
        viewModel.overallShown.observe(this) {
            // Only a true value launches the game, so false emissions are ignored.
            if (it) {
                // Set up next activity
                val intent = Intent(this, GameActivity::class.java)
                // The list is turned into an array so it can travel as a single Serializable
                // extra.
                intent.putExtra("cards", viewModel.getOverallSet().toTypedArray() as Serializable)

                // Start next activity
                newItemRequest.launch(intent)
            }
        }
        viewModel.newFolderShown.observe(this) {
            if (it) {
                // Set up next activity
                val intent = Intent(this, CreateUpdateFolderActivity::class.java)
                // The parent id is read from the view model's current folder. It is null if no
                // folder value has been published yet.
                intent.putExtra("parent", viewModel.folder.value?.id)

                // Start next activity
                newItemRequest.launch(intent)
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // Notify view model about events
        viewModel.onAppear()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_folder, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Return to the parent activity
            android.R.id.home -> {
                // The Up arrow behaves like the back button instead of navigating to a declared
                // parent.
                onBackPressed()
                return true
            }
            R.id.play_button -> {
                viewModel.startOverallSession()
                return true
            }
            R.id.edit_button -> {
                // Set up next activity
                val intent = Intent(this, CreateUpdateFolderActivity::class.java)
                // The view model's latest folder is sent rather than the one from the intent, so
                // edits made earlier are carried forward.
                intent.putExtra("folder", viewModel.folder.value)

                // Start next activity
                newItemRequest.launch(intent)
                return true
            }
            R.id.new_folder -> {
                viewModel.showNewFolder()
                return true
            }
            R.id.new_topic -> {
                openNewTopic()
                return true
            }
        }

        // Unhandled items fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun openNewTopic() {
        // Set up next activity
        val intent = Intent(this, CreateUpdateTopicActivity::class.java)
        // Works like the new-folder case: the current folder id becomes the new topic's parent.
        intent.putExtra("parent", viewModel.folder.value?.id)

        // Start next activity
        newItemRequest.launch(intent)
    }

    inner class FoldersRecyclerViewAdapter(
        private val viewModel: FolderViewModel
    ) : RecyclerView.Adapter<FoldersRecyclerViewAdapter.FolderViewHolder>() {

        /**
         * On create view holder for RecyclerView
         * @param parent Parent ViewGroup
         * @param viewType View type (not used)
         * @return FolderViewHolder with available views loaded
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) = FolderViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.card_folder,
                parent,
                false
            )
        )

        override fun onBindViewHolder( // Bind view holder
            holder: FolderViewHolder,
            position: Int
        ) {
            // A null list or a position outside it binds nothing, leaving the holder with whatever
            // it last showed.
            viewModel.folders.value?.get(position)?.let { holder.bind(it) }
        }

        /**
         * Reports 0 until the LiveData has a value, so the section is empty rather than failing.
         */
        override fun getItemCount()
                = viewModel.folders.value?.size ?: 0

        inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val folderName: TextView = itemView.findViewById(R.id.folder_name)
            private val folderItemsCount: TextView = itemView.findViewById(R.id.folder_items_count)

            fun bind(folder: Folder) {

                // Set up views
                folderName.text = folder.name
                // The count is inserted into a localized format string, such as "%d items" giving
                // "3 items" for itemsCount 3.
                folderItemsCount.text = String.format(
                    itemView.context.getString(R.string.folders_items_count),
                    folder.itemsCount
                )

                // Set up onClick
                itemView.setOnClickListener {
                    // Set up next activity
                    val intent = Intent(this@FolderActivity, FolderActivity::class.java)
                    // Opening a subfolder starts another instance of this activity through the
                    // same launcher. Returning from it refreshes this level too.
                    intent.putExtra("folder", folder)

                    // Start next activity
                    newItemRequest.launch(intent)
                }

            }
        }
    }

    inner class TopicsRecyclerViewAdapter(
        private val viewModel: FolderViewModel
    ) : RecyclerView.Adapter<TopicsRecyclerViewAdapter.TopicViewHolder>() {

        /**
         * On create view holder for RecyclerView
         * @param parent Parent ViewGroup
         * @param viewType View type (not used)
         * @return TopicViewHolder with available views loaded
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) = TopicViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.card_topic,
                parent,
                false
            )
        )

        // Bind view holder
        override fun onBindViewHolder(
            holder: TopicViewHolder,
            position: Int
        ) {
            // The same guard as for folders: a missing list or out-of-range position binds
            // nothing.
            viewModel.topics.value?.get(position)?.let { holder.bind(it) }
        }

        override fun getItemCount()
                = viewModel.topics.value?.size ?: 0

        inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val topicName: TextView = itemView.findViewById(R.id.topic_name)
            private val topicCardsCount: TextView = itemView.findViewById(R.id.topic_cards_count)

            fun bind(topic: Topic) {
                // Set up views
                topicName.text = topic.name
                // Uses its own format resource with cardsCount, which parallels the folder item
                // count.
                topicCardsCount.text = String.format(
                    itemView.context.getString(R.string.topics_cards_count),
                    topic.cardsCount
                )

                // Set up onClick
                itemView.setOnClickListener {
                    // Set up next activity
                    val intent = Intent(this@FolderActivity, TopicActivity::class.java)
                    // The tapped topic travels as an extra, so TopicActivity works on that
                    // instance's data. Changes come back only through the refetch in the result
                    // callback.
                    intent.putExtra("topic", topic)

                    // Start next activity
                    newItemRequest.launch(intent)
                }
            }
        }
    }

}
