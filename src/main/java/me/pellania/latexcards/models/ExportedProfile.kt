package me.pellania.latexcards.models

import kotlinx.serialization.Serializable

/**
 * A shared profile: user id i, username u, biography b, avatar URL a, and its uploaded topics t
 * with their folders f.
 */
@Serializable
data class ExportedProfile(
        val i: String,
        var u: String? = null,
        var b: String? = null,
        var a: String? = null,
        val t: List<ExportedProfileTopic> = emptyList(),
        val f: List<ExportedProfileFolder> = emptyList()
) : java.io.Serializable
