package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

/**
 * Stand-in for Firebase Auth (a sign-in service is not rebuilt here): anonymous sign-in succeeds
 * with one user id for this run of the app, unless a test itself calls setOfflineForTest.
 */
class FirebaseAuth internal constructor() {

    private val user = FirebaseUser(UUID.randomUUID().toString())

    private var offline = false

    /** For tests only: sign-in then fails, as it does offline. */
    fun setOfflineForTest(isOffline: Boolean) {
        offline = isOffline
    }

    fun signInAnonymously(): Task<AuthResult> =
        if (offline) Tasks.forException(IOException("offline")) else Tasks.forResult(AuthResult(user))

}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val uid: String)
