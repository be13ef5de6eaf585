/*
 * Wraps an optional folder so a spinner can label it via toString.
 */
package me.pellania.latexcards.models

import android.content.Context
import me.pellania.latexcards.R

data class SpinnerItem(
        val folder: Folder?,
        val context: Context
) {

    override fun toString(): String {
        // Null shows the no-parent string.
        return folder?.name ?: context.getString(R.string.folders_parent_none)
    }

}
