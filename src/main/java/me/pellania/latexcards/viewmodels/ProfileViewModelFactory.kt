/*
 * Supplies ViewModelProvider with ProfileViewModel instances built from the stored application and
 * profile, since that view model's constructor needs a profile argument.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import me.pellania.latexcards.models.ExportedProfile

class ProfileViewModelFactory(
    private val application: Application,
    private val profile: ExportedProfile
): ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ProfileViewModel(application, profile) as T
    }

}
