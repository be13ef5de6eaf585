/*
 * Firebase.storage always gives one folder-backed instance, not a server.
 */
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

/**
 * Stand-in for the Firebase Storage Kotlin extensions (see FirebaseStorage).
 */
private val instance = FirebaseStorage()

val Firebase.storage: FirebaseStorage
    get() = instance

fun storageMetadata(init: StorageMetadata.Builder.() -> Unit): StorageMetadata =
    StorageMetadata.Builder().apply(init).build()
