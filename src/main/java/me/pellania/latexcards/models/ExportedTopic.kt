/*
 * Converts a string and a list of ExportedCard to and from org.json objects under the keys n and
 * c. Each card goes through ExportedCard.toJSON or ExportedCard.parse.
 */
package me.pellania.latexcards.models

import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

@Serializable
data class ExportedTopic (
        val n: String,
        val c: List<ExportedCard>
) {

    fun toJSON(): JSONObject {
        val result = JSONObject()

        try {
            result.put("n", n)
            result.put("c", JSONArray(c.map { it.toJSON() }))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    companion object {

        fun parse(json: JSONObject): ExportedTopic? {
            try {
                // Cards that ExportedCard.parse rejects are dropped. A missing key or a wrong type
                // makes the whole result null.
                return ExportedTopic(json.getString("n"),
                        (0 until json.getJSONArray("c").length())
                                .map { json.getJSONArray("c").getJSONObject(it) }
                                .mapNotNull { ExportedCard.parse(it) }
                )
            } catch (ignored: Exception) {}
            return null
        }

    }

}
