/*
 * Lists import states, each carrying the string resource id used to display it.
 */
package me.pellania.latexcards.models

import me.pellania.latexcards.R

enum class ImportStatus(val string: Int) {
    LOADING(R.string.cards_share_loading),
    LOADED(R.string.cards_share_loaded),
    ERROR(R.string.cards_share_loaded_error),
    UPLOADED(R.string.topics_share_uploaded)
}
