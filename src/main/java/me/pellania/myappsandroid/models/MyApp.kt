/*
 * One constant per listed app, each carrying a display name, a short description, a drawable icon
 * and a web address.
 */
package me.pellania.myappsandroid.models

import androidx.annotation.DrawableRes
import me.pellania.myappsandroid.R

/**
 * The maker's apps, listed by MyAppPreferences and MyAppRecyclerViewAdapter.
 */
enum class MyApp(
    val displayname: String,
    val description: String,
    @DrawableRes val icon: Int,
    val url: String
) {
    LATEX_CARDS(
        "LaTeX Cards",
        "Learn with LaTeX flash cards.",
        R.drawable.ic_myapp_latexcards,
        "https://studydeck.example/"
    )
}
