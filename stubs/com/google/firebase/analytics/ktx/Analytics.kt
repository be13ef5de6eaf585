/*
 * Only String and Long values can be given to param here, whereas the library's ParametersBuilder
 * also takes Double and Bundle values.
 */
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/**
 * Stand-in for the Firebase Analytics Kotlin extensions (see FirebaseAnalytics).
 */
private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) = bundle.putString(key, value)

    fun param(key: String, value: Long) = bundle.putLong(key, value)
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) =
    logEvent(name, ParametersBuilder().apply(block).bundle)
