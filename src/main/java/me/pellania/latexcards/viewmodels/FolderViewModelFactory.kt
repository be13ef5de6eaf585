/*
 * Builds a FolderViewModel for a given folder; create ignores the requested class and casts the
 * model to whatever type was asked for.
 */
package me.pellania.latexcards.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import me.pellania.latexcards.models.Folder

class FolderViewModelFactory(
    private val application: Application,
    private val folder: Folder
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FolderViewModel(application, folder) as T
    }

}
