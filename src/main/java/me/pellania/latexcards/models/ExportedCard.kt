/*
 * Carries a card's title and content as t and c, and converts them to and from a JSONObject under
 * those keys.
 */
package me.pellania.latexcards.models

import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class ExportedCard(
    val t: String,
    val c: String,
) {

    fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            json.put("t", t)
            json.put("c", c)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

    companion object {
        fun parse(json: JSONObject): ExportedCard? {
            try {
                val t = json.getString("t")
                val c = json.getString("c")
                return ExportedCard(t, c)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
