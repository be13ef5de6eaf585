package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

/**
 * Stand-in for a Firebase Storage reference (see FirebaseStorage): one object's path, kept as a
 * file below the storage folder.
 */
class StorageReference internal constructor(private val root: File, private val segments: List<String>) {

    /** The object's path, "user/abc/share_user.json" for example. */
    val path: String
        get() = segments.joinToString("/")

    private val file: File
        get() = File(root, segments.joinToString(File.separator))

    /** Empty segments are dropped, so a path that starts with or doubles a slash names the same object. */
    fun child(pathString: String): StorageReference =
        StorageReference(root, segments + pathString.split("/").filter { it.isNotEmpty() && it != "." && it != ".." })

    /** Writes the object on the main thread's next turn, reporting progress then success or failure. */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): UploadTask {
        val task = UploadTask(bytes.size.toLong())
        Handler(Looper.getMainLooper()).post {
            try {
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                task.complete(null)
            } catch (e: Exception) {
                task.complete(e)
            }
        }
        return task
    }

    /** Fails for a missing object or one larger than maxDownloadSizeBytes. */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = when {
        !file.isFile -> Tasks.forException(StorageException("Object does not exist at location $path"))
        file.length() > maxDownloadSizeBytes ->
            Tasks.forException(StorageException("Object at $path is larger than $maxDownloadSizeBytes bytes"))
        else -> Tasks.forResult(file.readBytes())
    }

}

class StorageException(message: String) : Exception(message)
