/*
 * Holds one day's counts; total sums all three counters.
 */
package me.pellania.latexcards.models

data class Stats(
        var day: String,
        var seen: Int,
        var skipped: Int,
        var created: Int
) {

    val total: Int
        get() = seen + skipped + created

}
