package com.google.firebase.storage

/**
 * Stand-in for Firebase Storage's object metadata (see FirebaseStorage).
 */
class StorageMetadata private constructor(val contentType: String?) {

    class Builder {
        var contentType: String? = null

        fun build() = StorageMetadata(contentType)
    }

}
