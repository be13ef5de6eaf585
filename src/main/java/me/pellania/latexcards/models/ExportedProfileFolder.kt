package me.pellania.latexcards.models

import kotlinx.serialization.Serializable

/**
 * A folder of a shared profile: id i, name n and parent folder p (null at the root).
 */
@Serializable
data class ExportedProfileFolder(
        val i: Long,
        val n: String,
        val p: Long? = null
) : java.io.Serializable
