/*
 * Selects one Stats counter and its graph title resource, letting code iterate fields generically.
 */
package me.pellania.latexcards.models

import me.pellania.latexcards.R

enum class StatsField {

    SEEN, SKIPPED, CREATED;

    /**
     * Reads the matching counter from the given Stats.
     */
    fun value(stats: Stats): Int = when (this) {
        SEEN -> stats.seen
        SKIPPED -> stats.skipped
        CREATED -> stats.created
    }

    val title: Int
        get() = when (this) {
            SEEN -> R.string.stats_graph_seen
            SKIPPED -> R.string.stats_graph_skipped
            CREATED -> R.string.stats_graph_created
        }

}
