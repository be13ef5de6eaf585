package com.google.firebase.storage

import java.io.File

/**
 * Stand-in for Firebase Storage (the storage server is not to be had here): a small working
 * replacement that keeps each object as a file under one folder, named by the system property
 * latexcards.storage.dir (by default latexcards-storage in the temporary folder), so that what one
 * run uploads another run downloads by its path.
 */
class FirebaseStorage internal constructor() {

    val reference: StorageReference
        get() = StorageReference(root, emptyList())

    private val root: File
        get() = File(
            System.getProperty("latexcards.storage.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "latexcards-storage").path
        )

}
