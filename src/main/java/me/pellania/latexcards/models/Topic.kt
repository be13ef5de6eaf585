/*
 * Holds a topic's id, name, optional parent id, upload flag and card count, serializable both by
 * kotlinx and by Java serialization, and turns its cards into an exported topic.
 */
package me.pellania.latexcards.models

import kotlinx.serialization.Serializable

@Serializable
data class Topic(
    var id: Long = -1,

    var name: String,

    var parent: Long? = null,

    var uploaded: Boolean = false,

    var cardsCount: Int = 0
) : java.io.Serializable, Comparable<Topic> {

    constructor(
        id: Long,
        name: String,
        parent: Long?,
        cardsCount: Int
    ) : this(id, name, parent, false, cardsCount)

    fun export(cards: List<Card>): ExportedTopic =
        ExportedTopic(name, cards.map { it.export() })

    /**
     * Topics are ordered by name alone, so two topics with equal names compare as 0 whatever their
     * ids.
     */
    override fun compareTo(other: Topic): Int =
        name.compareTo(other.name)

}
