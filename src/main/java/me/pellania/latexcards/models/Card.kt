/*
 * Holds one card's topic, title, content and last-seen value, serializable two ways.
 */
package me.pellania.latexcards.models

import kotlinx.serialization.Serializable

@Serializable
data class Card(
    var id: Long = -1,
    val topic: Long,
    var title: String,
    var content: String,
    val lastSeen: Long
) : java.io.Serializable {

    /**
     * Keeps only title and content, dropping id, topic and lastSeen.
     */
    fun export(): ExportedCard {
        return ExportedCard(title, content)
    }

}
