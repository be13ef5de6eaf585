/*
 * Builds the settings entries for every MyApp constant: one titled category is added to the given
 * screen, then one MyAppPreference per constant in declaration order, each opening the app's url
 * when tapped.
 */
package me.pellania.myappsandroid.preferences

import android.content.Intent
import android.net.Uri

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen

import me.pellania.myappsandroid.R
import me.pellania.myappsandroid.models.MyApp

class MyAppPreferences {

    fun addPreferences(screen: PreferenceScreen) {

        val preferenceCategory = PreferenceCategory(screen.context)
        preferenceCategory.setTitle(R.string.header)
        screen.addPreference(preferenceCategory)
        for (myApp in MyApp.values()) {
            val preference = MyAppPreference(screen.context)
            preference.title = myApp.displayname
            preference.summary = myApp.description
            preference.setIcon(myApp.icon)
            // With an intent set and no click handling of its own, tapping the row starts this
            // intent.
            preference.intent = Intent(Intent.ACTION_VIEW, Uri.parse(myApp.url))
            preferenceCategory.addPreference(preference)
        }

    }

}
