/*
 * Keeps the app's user settings and the local public profile in the private "latexcards"
 * SharedPreferences. Each property reads its key with a default when unset and writes back
 * asynchronously with apply. The profile is split: username, biography and avatar live in
 * preferences, while topics and folders come from DatabaseService. StorageService.uploadProfile
 * serializes the result of getUserProfile.
 */
package me.pellania.latexcards.services

import android.content.Context

import me.pellania.latexcards.models.ExportedProfile
import me.pellania.latexcards.models.SingletonHolder

/**
 * Class handling user settings, all stored in SharedPreferences
 */
class UserService private constructor(val context: Context) {

    // Singleton instance
    companion object : SingletonHolder<UserService, Context>(::UserService)

    // User settings storage
    private val sharedPreferences = context.getSharedPreferences("latexcards", Context.MODE_PRIVATE)

    // Is user premium
    var isUserPremium: Boolean
        get() = sharedPreferences.getBoolean("premium", false)
        set(value) = sharedPreferences.edit().putBoolean("premium", value).apply()

    // Show premium intro dialog
    var showPremiumIntro: Boolean
        get() = sharedPreferences.getBoolean("showPremiumIntro", true)
        set(value) = sharedPreferences.edit().putBoolean("showPremiumIntro", value).apply()

    // Number of cards seen by the user
    var seenCardCount: Int
        get() = sharedPreferences.getInt("seenCardCount", 0)
        set(value) = sharedPreferences.edit().putInt("seenCardCount", value).apply()

    // Default overall settings value
    var overallSettings: Int
        get() = sharedPreferences.getInt("overallSettings", 20)
        set(value) = sharedPreferences.edit().putInt("overallSettings", value).apply()

    /**
     * Get current user's profile
     */
    fun getUserProfile(uid: String): ExportedProfile {
        // Missing preference strings come back as null. Topics and folders are fetched from
        // DatabaseService on every call, so the profile reflects the database at that moment.
        return ExportedProfile(
            uid,
            sharedPreferences.getString("userProfileUsername", null),
            sharedPreferences.getString("userProfileBiography", null),
            sharedPreferences.getString("userProfileAvatar", null),
            DatabaseService.getInstance(context).fetchProfileTopics(),
            DatabaseService.getInstance(context).fetchProfileFolders()
        )
    }

    /**
     * Set current user's profile
     */
    fun setUserProfile(value: ExportedProfile) {
        // Only the u, b and a fields are stored; any topics or folders in value are ignored here.
        sharedPreferences
            .edit()
            .putString("userProfileUsername", value.u)
            .putString("userProfileBiography", value.b)
            .putString("userProfileAvatar", value.a)
            .apply()
    }

}
