package me.pellania.unlockpremium.models

/**
 * What the unlock screen shows and sells. In intro mode it is offered unasked, and can be declined.
 */
data class UnlockPremiumConfig(
    val arguments: List<PremiumArgument>,
    val productId: String,
    val introMode: Boolean
) : java.io.Serializable
