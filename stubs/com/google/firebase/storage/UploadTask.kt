/*
 * Progress listeners hear one snapshot only, at full size, just before success, and none on
 * failure, whereas real Firebase uploads can report progress repeatedly.
 */
package com.google.firebase.storage

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Stand-in for a Firebase Storage upload (see FirebaseStorage). Listeners run on the main thread.
 */
class UploadTask internal constructor(private val totalByteCount: Long) {

    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val progressListeners = mutableListOf<OnProgressListener<in TaskSnapshot>>()

    internal fun complete(error: Exception?) {
        if (error != null) {
            source.setException(error)
            return
        }
        val snapshot = TaskSnapshot(totalByteCount, totalByteCount)
        progressListeners.forEach { it.onProgress(snapshot) }
        source.setResult(snapshot)
    }

    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>): UploadTask {
        progressListeners.add(listener)
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        source.task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        source.task.addOnFailureListener(listener)
        return this
    }

}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}
