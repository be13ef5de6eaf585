/*
 * Serializable record whose natural ordering compares only the n string; i, p and c play no part.
 */
package me.pellania.latexcards.models

import kotlinx.serialization.Serializable

@Serializable
data class ExportedProfileTopic (
        val i: Long,
        val n: String,
        val p: Long? = null,
        var c: Int
) : java.io.Serializable, Comparable<ExportedProfileTopic> {

    override fun compareTo(other: ExportedProfileTopic): Int {
        // Two instances with equal n compare as 0 even when i differs.
        return n.compareTo(other.n)
    }

}
