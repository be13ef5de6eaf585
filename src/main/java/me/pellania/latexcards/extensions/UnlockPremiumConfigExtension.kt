/*
 * Builds the UnlockPremiumConfig for this app from five PremiumArgument entries. Each entry pairs
 * a localized title and description with a drawable icon. A fixed identifier string and the
 * caller's introMode are passed along with the list.
 */
package me.pellania.latexcards.extensions

import android.content.Context
import me.pellania.latexcards.R
import me.pellania.unlockpremium.models.PremiumArgument
import me.pellania.unlockpremium.models.UnlockPremiumConfig

/**
 * introMode is forwarded unchanged; the Context is used only to resolve the string resources.
 */
fun config(
    introMode: Boolean,
    context: Context
): UnlockPremiumConfig {
    // The arguments are listed in this order: ads, overall, folders, stats, user. To add or
    // reorder entries, edit this list together with the matching strings and drawables.
    return UnlockPremiumConfig(
        listOf(
            PremiumArgument(
                context.getString(R.string.premium_ads_title),
                context.getString(R.string.premium_ads_description),
                R.drawable.ic_baseline_ad_units_24
            ),
            PremiumArgument(
                context.getString(R.string.premium_overall_title),
                context.getString(R.string.premium_overall_description),
                R.drawable.ic_baseline_folder_copy_24
            ),
            PremiumArgument(
                context.getString(R.string.premium_folders_title),
                context.getString(R.string.premium_folders_description),
                R.drawable.ic_baseline_create_new_folder_24
            ),
            PremiumArgument(
                context.getString(R.string.premium_stats_title),
                context.getString(R.string.premium_stats_description),
                R.drawable.ic_baseline_insert_chart_24
            ),
            PremiumArgument(
                context.getString(R.string.premium_user_title),
                context.getString(R.string.premium_user_description),
                R.drawable.ic_baseline_person_24
            )
        ),
        "com.example.latexcards.premium",
        introMode
    )
}
