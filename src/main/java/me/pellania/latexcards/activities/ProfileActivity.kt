/*
 * Shows a public profile passed in through the launching intent: a header with avatar, username
 * and biography, then its folders and topics in one list, with a banner ad below. A view model
 * built from that profile holds the folder list, premium flag and topic download state, and the
 * activity redraws the list or toggles the ad when those change. The list is flattened on demand:
 * position 0 is the header, then each non-null folder followed by its topics, so element() and
 * getItemCount() must walk the structure the same way. Topic rows start downloads through the view
 * model, and CircleTransform crops avatars to a circle for Picasso.
 */
package me.pellania.latexcards.activities

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import me.pellania.latexcards.R
import me.pellania.latexcards.models.ExportedProfile
import me.pellania.latexcards.models.ExportedProfileFolder
import me.pellania.latexcards.models.ExportedProfileTopic
import me.pellania.latexcards.viewmodels.ProfileViewModel
import me.pellania.latexcards.viewmodels.ProfileViewModelFactory
import me.pellania.latexcards.views.PaddingRecyclerViewAdapter

class ProfileActivity : AppCompatActivity() {

    companion object {
        /**
         * TYPE_HEADER also serves as the fallback type for any position that element() cannot
         * resolve to a folder or topic.
         */
        const val TYPE_HEADER = 0
        const val TYPE_FOLDER = 1
        const val TYPE_TOPIC = 2
    }

    private lateinit var viewModel: ProfileViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: ProfileRecyclerViewAdapter
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load profile
        val profile = (intent.getSerializableExtra("profile") as? ExportedProfile)
        // A missing or wrongly typed extra falls back to a profile built from an empty string, so
        // the factory always gets a non-null profile.
        val factory = ProfileViewModelFactory(application, profile ?: ExportedProfile(""))
        // ViewModelProvider returns the existing instance when the activity is recreated, so the
        // factory and its profile are only used the first time.
        viewModel = ViewModelProvider(this, factory )[ProfileViewModel::class.java]

        // Create view
        setContentView(R.layout.activity_profile)
        setTitle(R.string.profile_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Load ad
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Prepare recycler view
        recyclerView = findViewById(R.id.recyclerView)
        recyclerViewAdapter = ProfileRecyclerViewAdapter(viewModel)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The padding adapter's rows come after the profile rows; ConcatAdapter gives each child
        // adapter local positions, so element() still sees the header at 0.
        recyclerView.adapter = ConcatAdapter(
            recyclerViewAdapter,
            PaddingRecyclerViewAdapter()
        )

        // Subscribe to changes
        viewModel.premium.observe(this) { premium ->
            if (premium) {
                mAdView.visibility = View.GONE
            } else {
                mAdView.visibility = View.VISIBLE
            }
        }
        // Every change to the folder list rebinds all rows, the header included; the profile
        // itself is not observed, so the header only refreshes when rows are rebound.
        viewModel.folders.observe(this) {
            recyclerViewAdapter.notifyDataSetChanged()
        }

    }

    override fun onResume() {
        super.onResume()
        viewModel.onAppear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The action bar's up arrow behaves exactly like the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Custom recycler view adapter for profile

    inner class ProfileRecyclerViewAdapter(
        private val viewModel: ProfileViewModel
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Walks the folder pairs in order, counting a row for each non-null folder and each topic,
         * and returns the item at that row; null means the header, a null folder list or a
         * position past the end. Example: [(F1,[T1,T2]), (null,[T3])] gives 0 header, 1 F1, 2 T1,
         * 3 T2, 4 T3.
         */
        private fun element(position: Int): Any? {
            if (position == 0) return null
            var pos = 1
            for (folder in viewModel.folders.value ?: return null) {
                if (folder.first != null) {
                    if (position == pos) return folder.first
                    ++pos
                }
                for (topic in folder.second) {
                    if (position == pos) return topic
                    ++pos
                }
            }
            return null
        }

        inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val profileAvatar: ImageView = itemView.findViewById(R.id.profile_avatar)
            private val profileUsername: TextView = itemView.findViewById(R.id.profile_username)
            private val profileBiography: TextView = itemView.findViewById(R.id.profile_biography)

            fun bind() {
                // A null profile or avatar, or an empty avatar, hides the avatar; a null profile clears both texts.
                viewModel.profile.value.apply {
                    val avatar = this?.a
                    if (!avatar.isNullOrEmpty()) {
                        profileAvatar.visibility = View.VISIBLE
                        // Picasso loads asynchronously; with noPlaceholder the view is not set to
                        // a placeholder image while the new avatar is loading.
                        Picasso
                            .get()
                            .load(avatar)
                            .transform(CircleTransform())
                            .noPlaceholder()
                            .into(profileAvatar)
                    } else profileAvatar.visibility = View.GONE
                    profileUsername.text = this?.u
                    profileBiography.text = this?.b
                }
            }
        }

        inner class FolderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.title)
            fun bind(folder: ExportedProfileFolder) {
                title.text = folder.n
            }
        }
        inner class TopicViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val topicName: TextView = itemView.findViewById(R.id.topic_name)
            private val topicCardsCount: TextView = itemView.findViewById(R.id.topic_cards_count)
            val button: ImageView = itemView.findViewById(R.id.button)
            val progress: ProgressBar = itemView.findViewById(R.id.progressBar)
            val done: ImageView = itemView.findViewById(R.id.done)
            fun bind(topic: ExportedProfileTopic) {
                // Download state is looked up by the topic's i value; a null set counts as not
                // downloading or not downloaded.
                val downloading = (viewModel.downloadingTopics.value?.contains(topic.i) ?: false)
                val downloaded = (viewModel.downloadedTopics.value?.contains(topic.i) ?: false)
                topicName.text = topic.n
                // The localized format string receives the topic's card count c.
                topicCardsCount.text = itemView.context.getString(R.string.topics_cards_count).format(topic.c)
                // The button is offered only while the topic is neither downloading nor
                // downloaded.
                button.visibility = if (downloading || downloaded) View.GONE else View.VISIBLE
                // The callback rebinds the topic's row from the view model's lists, as the list may
                // have reused this holder for another topic by the time it runs.
                button.setOnClickListener {
                    // Read at click time rather than bind time, so it reflects any moves since the
                    // row was bound.
                    val position = bindingAdapterPosition
                    viewModel.downloadTopic(topic) { notifyItemChanged(position) }
                    // These are shown at once as feedback; the later rebind replaces them with
                    // whatever the view model's sets then say.
                    button.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                }
                progress.visibility = if (downloading) View.VISIBLE else View.GONE
                done.visibility = if (downloaded) View.VISIBLE else View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any type other than folder or topic gets the header layout, matching
            // getItemViewType's fallback.
            return when (viewType) {
                TYPE_FOLDER -> {
                    val cardView = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.card_profile_folder, parent, false)

                    FolderViewHolder(cardView)
                }
                TYPE_TOPIC -> {
                    val cardView = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.card_profile_topic, parent, false)

                    TopicViewHolder(cardView)
                }
                else -> {
                    val cardView = LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.header_profile, parent, false)

                    HeaderViewHolder(cardView)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> {
                    holder.bind()
                }
                is FolderViewHolder -> {
                    // getItemViewType picked this holder kind from the same element() lookup, so
                    // the element here is expected to be of the matching class.
                    holder.bind(element(position) as ExportedProfileFolder)
                }
                is TopicViewHolder -> {
                    holder.bind(element(position) as ExportedProfileTopic)
                }
            }
        }

        override fun getItemCount(): Int {
            // Header plus one row per non-null folder plus every topic; the element() example
            // gives 1 + (1+2) + (0+1) = 5.
            return 1 + (viewModel.folders.value?.sumOf { (if (it.first != null) 1 else 0) + it.second.size } ?: 0)
        }

        override fun getItemViewType(position: Int): Int {
            // element() is evaluated twice per call, once for the log and once for the type, and
            // each evaluation walks the folders from the start.
            Log.d("LATEX", element(position).toString() + " at " + position)
            return when (element(position)) {
                is ExportedProfileFolder -> TYPE_FOLDER
                is ExportedProfileTopic -> TYPE_TOPIC
                else -> TYPE_HEADER
            }
        }
    }

    class CircleTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            // Crops the centered square on the shorter side; e.g. a 300x200 source gives size 200,
            // x 50, y 0.
            val size = source.width.coerceAtMost(source.height)
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2
            val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
            // createBitmap can hand back the source itself when the crop covers it whole, and
            // recycling it then would destroy the bitmap about to be drawn.
            if (squaredBitmap != source) {
                source.recycle()
            }
            // A CLAMP shader over the square paints only inside a circle of radius size/2 centered
            // in the new bitmap; pixels outside the circle are not drawn.
            val bitmap = Bitmap.createBitmap(size, size, squaredBitmap.config)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true
            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)
            // The circle's pixels are already copied into bitmap, so the square is no longer
            // needed.
            squaredBitmap.recycle()
            return bitmap
        }
        override fun key(): String {
            // Picasso adds this key to its cache key, so every request with this transform and the
            // same source shares one cached result.
            return "circle"
        }
    }

}
