/*
 * Holds a folder record, serializable through kotlinx and Java, whose natural order compares names
 * only.
 */
package me.pellania.latexcards.models

import kotlinx.serialization.Serializable

@Serializable
data class Folder(
        var id: Long,
        var name: String,
        var parent: Long?,
        var itemsCount: Int
) : java.io.Serializable, Comparable<Folder> {

    override fun compareTo(other: Folder): Int {
        // Case-sensitive comparison.
        return this.name.compareTo(other.name)
    }
}
