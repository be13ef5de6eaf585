/*
 * Turns a folder list into a spinner adapter whose first entry is a SpinnerItem built from null,
 * so folder i sits at adapter position i + 1.
 */
package me.pellania.latexcards.extensions

import android.content.Context
import android.widget.ArrayAdapter
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.SpinnerItem

fun List<Folder>.toArrayAdapter(context: Context): ArrayAdapter<SpinnerItem> {
    return ArrayAdapter(
        context,
        android.R.layout.simple_spinner_dropdown_item,
        arrayOf(SpinnerItem(null, context)) + this.map { SpinnerItem(it, context) }
    ).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
