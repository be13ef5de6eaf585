/*
 * Shows the topics held by a view model and returns the one the user taps to the calling activity.
 * The adapter keeps no copy of the list and reads the view model's topics LiveData on every count
 * and bind, so each change to that list redraws the whole list. The activity calls onAppear on the
 * view model whenever it resumes, and a premium flag hides the banner ad. Tapping a card puts the
 * Topic into the result Intent, sets RESULT_OK and finishes.
 */
package me.pellania.latexcards.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.viewmodels.ImportWebTopicViewModel
import me.pellania.latexcards.views.PaddingRecyclerViewAdapter

class ImportWebTopicActivity : AppCompatActivity() {

    private lateinit var mAdView: AdView
    private val viewModel: ImportWebTopicViewModel by viewModels()

    private lateinit var recyclerView: RecyclerView
    private lateinit var topicAdapter: TopicsRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_web_topic)
        setTitle(R.string.topics_import_choose)

        // Enable back button in action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load AdMob
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Setup recycler view
        recyclerView = findViewById(R.id.recyclerView)
        topicAdapter = TopicsRecyclerViewAdapter(viewModel)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // ConcatAdapter places the padding adapter's rows after the topic rows, so topicAdapter
        // still sees positions from zero up to its own count.
        recyclerView.adapter = ConcatAdapter(topicAdapter, PaddingRecyclerViewAdapter())

        viewModel.premium.observe(this) {
            mAdView.visibility = if (it) View.GONE else View.VISIBLE
        }
        viewModel.topics.observe(this) {
            // A full refresh is used because the adapter has no copy of the old list to compare
            // against.
            topicAdapter.notifyDataSetChanged()
        }

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only after onCreate, including when the user comes back
        // from another screen.
        viewModel.onAppear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up button acts like back and sets no result, so the caller gets the default
            // RESULT_CANCELED.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The adapter is inner so its view holders can call setResult and finish on this activity.
     */
    inner class TopicsRecyclerViewAdapter(private val viewModel: ImportWebTopicViewModel) :
        RecyclerView.Adapter<TopicsRecyclerViewAdapter.TopicViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
            return TopicViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_topic, parent, false)
            )
        }

        override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
            viewModel.topics.value?.get(position)?.let { holder.bind(it) }
        }

        override fun getItemCount(): Int {
            // A null topics value gives zero rows, so onBindViewHolder is never asked to bind rows
            // from a null list.
            return viewModel.topics.value?.size ?: 0
        }

        inner class TopicViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            private val topicName: TextView =
                itemView.findViewById(R.id.topic_name)
            private val topicCardsCount: TextView =
                itemView.findViewById(R.id.topic_cards_count)

            fun bind(topic: Topic) {
                topicName.text = topic.name
                topicCardsCount.text = String.format(
                    itemView.context.getString(R.string.topics_cards_count),
                    topic.cardsCount
                )

                // Select topic on click
                itemView.setOnClickListener {
                    // Return result
                    val data: Intent = Intent()
                    // The caller must read the chosen topic back under this same "topic" key.
                    data.putExtra("topic", topic)
                    setResult(RESULT_OK, data)
                    finish()
                }
            }

        }

    }

}
