package com.google.firebase.ktx

/**
 * Stand-in for Firebase's entry point: the analytics, auth and storage stand-ins hang off it.
 */
object Firebase
