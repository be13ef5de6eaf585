/*
 * Shows one topic's cards as a list with a header row that starts sharing, a banner ad that
 * premium users don't see, and a menu to play, add a card or edit the topic. The topic comes from
 * the intent and is passed to a TopicViewModel. The activity observes that view model's LiveData
 * to update the title, refresh the list, hide the ad or close the screen. Every child screen opens
 * through one result launcher. On return it refetches cards and tells the view model the topic
 * changed, and result code 666 also closes this screen. Both inner adapters read the card list
 * straight from the view model instead of keeping a copy.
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
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.viewmodels.TopicViewModel
import me.pellania.latexcards.viewmodels.TopicViewModelFactory
import me.pellania.latexcards.views.PaddingRecyclerViewAdapter

class TopicActivity : AppCompatActivity() {

    private lateinit var mAdView: AdView

    private lateinit var viewModel: TopicViewModel
    private lateinit var headerAdapter: HeaderRecyclerViewAdapter
    private lateinit var recyclerViewAdapter: CardsRecyclerViewAdapter

    private lateinit var recyclerView: RecyclerView

    /**
     * One launcher serves every child screen. It is a property initializer because registration
     * has to happen before the activity starts.
     */
    private val newCardRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // finish() does not stop this callback, so the refetch and topic update below still run
        // after a 666 result.
        if (it.resultCode == 666) finish()
        viewModel.fetchCards()
        viewModel.onTopicUpdated()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get viewModel
        val topic = intent.getSerializableExtra("topic") as? Topic ?: Topic(-1, "", null, 0)
        // If the "topic" extra is missing or is not a Topic, the line above uses a placeholder
        // topic with id -1 and an empty name.
        viewModel = ViewModelProvider(
            this,
            TopicViewModelFactory(this.application, topic)
        ).get(TopicViewModel::class.java)

        setContentView(R.layout.activity_topic)
        // This title comes from the intent's topic. The topic observer below replaces it whenever
        // the view model emits a non-null topic.
        title = topic.name

        // Setup action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Setup banner
        mAdView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Setup recycler view
        recyclerView = findViewById(R.id.recyclerView)
        headerAdapter = HeaderRecyclerViewAdapter(viewModel)
        recyclerViewAdapter = CardsRecyclerViewAdapter(viewModel)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Rows appear in this order: one header, then one row per card, then the padding adapter's
        // rows. Card positions inside CardsRecyclerViewAdapter start at zero, whatever the header
        // adds.
        recyclerView.adapter = ConcatAdapter(headerAdapter, recyclerViewAdapter, PaddingRecyclerViewAdapter())

        viewModel.premium.observe(this) {
            mAdView.visibility = if (it) View.GONE else View.VISIBLE
        }

        // A null topic closes this screen.
        viewModel.topic.observe(this) {
            if (it != null) {
                title = it.name
            } else {
                finish()
            }
        }

        viewModel.cards.observe(this) {
            // Rebinds all card rows. The card adapter reads size and items from viewModel.cards
            // when it binds.
            recyclerViewAdapter.notifyDataSetChanged()
        }

        // Only a true value opens the share screen. It goes through the shared launcher, so
        // returning also refetches the cards.
        viewModel.shareShown.observe(this) {
            if (it) {
                val intent = Intent(this, TopicShareActivity::class.java)
                intent.putExtra("topic", viewModel.topic.value)
                newCardRequest.launch(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, which includes the first one straight after onCreate.
        viewModel.onAppear()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_topic, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.play_button -> {
                // Start activity to play cards
                val intent = Intent(this, GameActivity::class.java)
                intent.putExtra("topic", viewModel.topic.value)
                // If cards have not loaded yet, this extra is null.
                intent.putExtra("cards", viewModel.cards.value?.toTypedArray())
                newCardRequest.launch(intent)
                true
            }
            R.id.new_button -> {
                // Start activity to create a card
                val intent = Intent(this, CreateUpdateCardActivity::class.java)
                // The create screen gets only the topic id here, while tapping a card sends that
                // card under "card".
                intent.putExtra("topic", viewModel.topic.value?.id)
                newCardRequest.launch(intent)
                true
            }
            R.id.edit_button -> {
                // Start activity to edit topic
                val intent = Intent(this, CreateUpdateTopicActivity::class.java)
                intent.putExtra("topic", viewModel.topic.value)
                newCardRequest.launch(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    inner class HeaderRecyclerViewAdapter(
        private val viewModel: TopicViewModel
    ): RecyclerView.Adapter<HeaderRecyclerViewAdapter.HeaderViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.header_cards,
                parent,
                false
            )
            return HeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
            holder.bind()
        }

        override fun getItemCount(): Int {
            // There is always exactly one header row, even when there are no cards; bind hides its
            // card view instead.
            return 1
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val headerCard: CardView = itemView.findViewById(R.id.header_card)
            fun bind() {
                // An empty list or a not-yet-loaded list hides the share card.
                headerCard.visibility = if (viewModel.cards.value.isNullOrEmpty()) View.GONE else View.VISIBLE
                headerCard.setOnClickListener {
                    viewModel.share()
                }
            }
        }
    }

    inner class CardsRecyclerViewAdapter(
        private val viewModel: TopicViewModel
    ): RecyclerView.Adapter<CardsRecyclerViewAdapter.CardViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.card_card,
                parent,
                false
            )
            return CardViewHolder(view)
        }

        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            // If the list is null or the entry is null, the holder stays unbound and keeps
            // whatever it last showed.
            viewModel.cards.value?.get(position)?.let {
                holder.bind(it)
            }
        }

        override fun getItemCount(): Int {
            // Returns 0 until cards load, so only the header and padding rows show.
            return viewModel.cards.value?.size ?: 0
        }

        inner class CardViewHolder(view: View): RecyclerView.ViewHolder(view) {

            private val cardName: TextView = itemView.findViewById(R.id.card_name)

            fun bind(card: Card) {
                // Setup card name
                cardName.text = card.title

                // Setup on click listener
                itemView.setOnClickListener {
                    // Tapping a card opens the same create/update screen with the card itself. Its
                    // result goes to the shared launcher, so the list refetches on return.
                    val intent = Intent(this@TopicActivity, CreateUpdateCardActivity::class.java)
                    intent.putExtra("card", card)
                    newCardRequest.launch(intent)
                }
            }

        }

    }

}
