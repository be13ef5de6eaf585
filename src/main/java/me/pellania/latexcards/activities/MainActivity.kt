/*
 * Shows root folders and topics in one grid and opens the app's other screens. HomeViewModel holds
 * the lists and a set of values that ask for a screen to be shown. onCreate observes them,
 * refreshing adapters or launching screens when they change, while menu items and row clicks
 * either call the view model or launch a screen directly. Launches go through activity-result
 * launchers, and their callbacks or onResume call onAppear, so the lists reload on return.
 * onNewIntent stores a new intent so that onResume can pass its link to the view model.
 */
package me.pellania.latexcards.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.extensions.config
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.UserService
import me.pellania.latexcards.viewmodels.HomeViewModel
import me.pellania.latexcards.views.GridAutoFitLayoutManager
import me.pellania.latexcards.views.PaddingRecyclerViewAdapter
import me.pellania.unlockpremium.activities.UnlockPremiumActivity
import java.io.Serializable

/**
 * The home screen: root folders and topics, and the entry of the links the app opens.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mAdView: AdView

    /**
     * Shared with the adapters below, which read the current list values straight from it rather
     * than keeping copies.
     */
    private val viewModel: HomeViewModel by viewModels()
    private lateinit var folderAdapter: FoldersRecyclerViewAdapter
    private lateinit var topicAdapter: TopicsRecyclerViewAdapter

    // Every screen opened from here refreshes the home screen when it returns
    private val newItemRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code and data are ignored; only the return itself triggers the reload.
        viewModel.onAppear()
    }

    /**
     * Like the other two launchers, this is registered at construction, because the result API
     * refuses registration once the activity has started.
     */
    private val unlockPremiumRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.data?.getBooleanExtra("success", false) == true) {
            // Only an explicit success of true marks the user premium. A cancel or a missing extra
            // leaves the flag as it was, and onAppear runs either way.
            UserService.getInstance(application).isUserPremium = true
        }
        viewModel.onAppear()
    }

    /**
     * A returned Topic is handed to the view model for import; any other result does nothing here.
     */
    private val webImportRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        (result.data?.getSerializableExtra("topic") as? Topic)?.let { viewModel.importWebTopic(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set up banner
        mAdView = findViewById(R.id.adView)
        mAdView.loadAd(AdRequest.Builder().build())

        // Init recyclerview and adapters: folders, then topics, then padding
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        folderAdapter = FoldersRecyclerViewAdapter()
        topicAdapter = TopicsRecyclerViewAdapter()
        recyclerView.layoutManager = GridAutoFitLayoutManager(this)
        // Adapter order sets grid order: all folders first, then all topics, then the padding item
        // at the end.
        recyclerView.adapter = ConcatAdapter(folderAdapter, topicAdapter, PaddingRecyclerViewAdapter())

        // The example is offered while there is nothing to show
        val exampleView: View = findViewById(R.id.example_view)
        findViewById<Button>(R.id.example_button).setOnClickListener { viewModel.importExample() }

        // Observe data
        viewModel.premium.observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }
        // The adapters reread the LiveData on each change, so a full data-set refresh is enough.
        viewModel.folders.observe(this) { folderAdapter.notifyDataSetChanged() }
        viewModel.topics.observe(this) { topicAdapter.notifyDataSetChanged() }
        viewModel.hasNoItem.observe(this) { exampleView.visibility = if (it) View.VISIBLE else View.GONE }
        // A null status shows no toast.
        viewModel.importStatus.observe(this) { status ->
            status?.let { Toast.makeText(this, it.string, Toast.LENGTH_SHORT).show() }
        }

        // Observe screens to open
        viewModel.overallShown.observe(this) {
            // Only a true value opens the game, with the overall card set sent as an array.
            if (it) {
                val intent = Intent(this, GameActivity::class.java)
                intent.putExtra("cards", viewModel.getOverallSet().toTypedArray() as Serializable)
                newItemRequest.launch(intent)
            }
        }
        viewModel.newFolderShown.observe(this) {
            if (it) newItemRequest.launch(Intent(this, CreateUpdateFolderActivity::class.java))
        }
        viewModel.unlockPremiumShown.observe(this) {
            if (it) {
                val intent = Intent(this, UnlockPremiumActivity::class.java)
                // The key matches what UnlockPremiumActivity reads, and the value must be
                // Serializable to travel in the intent.
                intent.putExtra("configuration", config(false, this) as Serializable)
                unlockPremiumRequest.launch(intent)
            }
        }
        // A non-null profile opens ProfileActivity with that profile under "profile".
        viewModel.shownProfile.observe(this) { profile ->
            profile?.let { newItemRequest.launch(Intent(this, ProfileActivity::class.java).putExtra("profile", it)) }
        }
        viewModel.webImportPath.observe(this) { path ->
            path?.let { webImportRequest.launch(Intent(this, ImportWebTopicActivity::class.java)) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would keep returning the intent that first started the activity,
        // and onResume would never see the new link.
        setIntent(intent)
    }

    /**
     * Also runs after a new intent. A link is opened once the configuration is set, then dropped
     * so that coming back does not open it again.
     */
    override fun onResume() {
        super.onResume()
        // onAppear runs on every resume, before any link is handled.
        viewModel.onAppear()
        intent.data?.let {
            intent.data = null
            viewModel.onOpenURL(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items fall through to return true; any other id returns the superclass's answer
        // early.
        when (item.itemId) {
            R.id.play_button -> viewModel.startOverallSession()
            R.id.new_folder -> viewModel.showNewFolder()
            R.id.new_topic -> newItemRequest.launch(Intent(this, CreateUpdateTopicActivity::class.java))
            R.id.stats_button -> newItemRequest.launch(Intent(this, StatsActivity::class.java))
            R.id.share_profile_button -> newItemRequest.launch(Intent(this, ProfileShareActivity::class.java))
            R.id.edit_profile_button -> newItemRequest.launch(Intent(this, UpdateProfileActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Inner, so it can reach the activity's viewModel, getString and newItemRequest.
     */
    inner class FoldersRecyclerViewAdapter : RecyclerView.Adapter<FoldersRecyclerViewAdapter.FolderViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FolderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.card_folder, parent, false)
        )

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            // With no list yet nothing is bound, and getItemCount reports 0 in that case anyway.
            viewModel.folders.value?.get(position)?.let { holder.bind(it) }
        }

        override fun getItemCount() = viewModel.folders.value?.size ?: 0

        inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val folderName: TextView = itemView.findViewById(R.id.folder_name)
            private val folderItemsCount: TextView = itemView.findViewById(R.id.folder_items_count)

            fun bind(folder: Folder) {
                folderName.text = folder.name
                // The string resource is a format pattern, filled with the folder's item count.
                folderItemsCount.text = getString(R.string.folders_items_count).format(folder.itemsCount)
                // The listener is set on each bind, so a recycled holder opens the folder it now
                // shows.
                itemView.setOnClickListener {
                    newItemRequest.launch(Intent(this@MainActivity, FolderActivity::class.java).putExtra("folder", folder))
                }
            }
        }
    }

    /**
     * Mirrors the folder adapter, reading viewModel.topics; a click opens TopicActivity with the
     * topic.
     */
    inner class TopicsRecyclerViewAdapter : RecyclerView.Adapter<TopicsRecyclerViewAdapter.TopicViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TopicViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.card_topic, parent, false)
        )

        override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
            viewModel.topics.value?.get(position)?.let { holder.bind(it) }
        }

        override fun getItemCount() = viewModel.topics.value?.size ?: 0

        inner class TopicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val topicName: TextView = itemView.findViewById(R.id.topic_name)
            private val topicCardsCount: TextView = itemView.findViewById(R.id.topic_cards_count)

            fun bind(topic: Topic) {
                topicName.text = topic.name
                topicCardsCount.text = getString(R.string.topics_cards_count).format(topic.cardsCount)
                itemView.setOnClickListener {
                    newItemRequest.launch(Intent(this@MainActivity, TopicActivity::class.java).putExtra("topic", topic))
                }
            }
        }
    }

}
