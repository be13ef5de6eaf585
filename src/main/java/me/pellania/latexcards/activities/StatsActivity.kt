/*
 * Shows the counts of folders, topics and cards, and a bar graph of daily stats for the field
 * chosen in a spinner. StatsViewModel supplies the counts and the per-day stats as LiveData, and
 * onResume asks it to reload through onAppear. drawGraph redraws from scratch whenever the stats
 * change or a new field is picked. It reads the spinner's position back as an index into
 * StatsField.values().
 */
package me.pellania.latexcards.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import me.pellania.latexcards.R
import me.pellania.latexcards.models.StatsField
import me.pellania.latexcards.viewmodels.StatsViewModel

/**
 * Folder, topic and card counts, and a graph with one bar a day of the chosen field.
 */
class StatsActivity : AppCompatActivity() {

    private val viewModel: StatsViewModel by viewModels()

    private lateinit var mAdView: AdView
    private lateinit var fieldSpinner: Spinner
    private lateinit var graph: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)
        setTitle(R.string.stats_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mAdView = findViewById(R.id.adView)
        mAdView.loadAd(AdRequest.Builder().build())
        val foldersCount: TextView = findViewById(R.id.text_folders_count)
        val topicsCount: TextView = findViewById(R.id.text_topics_count)
        val cardsCount: TextView = findViewById(R.id.text_cards_count)
        fieldSpinner = findViewById(R.id.field_spinner)
        graph = findViewById(R.id.graph)

        // Entries follow StatsField.values() order, so drawGraph can map the selected position
        // straight back to a field.
        fieldSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            StatsField.values().map { getString(it.title) }
        )
        fieldSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = drawGraph()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        viewModel.premium.observe(this) { premium ->
            mAdView.visibility = if (premium) View.GONE else View.VISIBLE
        }
        viewModel.foldersCounts.observe(this) { foldersCount.text = getString(R.string.stats_folders_count).format(it) }
        viewModel.topicsCounts.observe(this) { topicsCount.text = getString(R.string.stats_topics_count).format(it) }
        viewModel.cardsCounts.observe(this) { cardsCount.text = getString(R.string.stats_cards_count).format(it) }
        viewModel.stats.observe(this) { drawGraph() }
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

    /**
     * One bar a day, its height relative to the day with the highest value of the chosen field.
     */
    private fun drawGraph() {
        val stats = viewModel.stats.value ?: return
        // A spinner with nothing selected reports -1, which is raised to 0, the first field.
        val field = StatsField.values()[fieldSpinner.selectedItemPosition.coerceAtLeast(0)]
        // An empty stats list gives a max of 0.
        val max = stats.maxOfOrNull { field.value(it) } ?: 0
        // Old bars are removed first, so each redraw replaces the graph rather than adding to it.
        graph.removeAllViews()
        stats.forEach { day ->
            val height = if (max == 0) 0 else graph.layoutParams.height * field.value(day) / max
            // Width 0 with weight 1 gives every day the same width.
            graph.addView(View(this).apply {
                setBackgroundResource(R.color.accent)
                contentDescription = "${day.day}: ${field.value(day)}"
            }, LinearLayout.LayoutParams(0, height, 1f))
        }
    }

}
