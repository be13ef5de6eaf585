package me.pellania.unlockpremium.models

import androidx.annotation.DrawableRes

/**
 * One reason to unlock premium, shown as a row of the unlock screen.
 */
data class PremiumArgument(
    val title: String,
    val description: String,
    @DrawableRes val icon: Int
) : java.io.Serializable
