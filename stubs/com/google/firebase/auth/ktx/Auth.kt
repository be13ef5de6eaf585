package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

/**
 * Stand-in for the Firebase Auth Kotlin extension (see FirebaseAuth).
 */
private val instance = FirebaseAuth()

val Firebase.auth: FirebaseAuth
    get() = instance
