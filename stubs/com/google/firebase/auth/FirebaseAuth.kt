package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Stand-in for Firebase Auth (a sign-in service is not rebuilt here): anonymous sign-in always
 * succeeds with one user id for this run of the app.
 */
class FirebaseAuth internal constructor() {

    private val user = FirebaseUser(UUID.randomUUID().toString())

    fun signInAnonymously(): Task<AuthResult> = Tasks.forResult(AuthResult(user))

}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val uid: String)
