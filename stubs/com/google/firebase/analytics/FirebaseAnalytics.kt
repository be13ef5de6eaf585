package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

/**
 * Stand-in for Firebase Analytics (an analytics service is not rebuilt here): events and user
 * properties are written to the log and sent nowhere.
 */
class FirebaseAnalytics internal constructor() {

    object Event {
        const val LEVEL_START = "level_start"
        const val SCREEN_VIEW = "screen_view"
        const val SHARE = "share"
    }

    object Param {
        const val CONTENT_TYPE = "content_type"
        const val LEVEL_NAME = "level_name"
        const val SCORE = "score"
        const val SCREEN_CLASS = "screen_class"
        const val SCREEN_NAME = "screen_name"
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.d("Analytics", "$name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d("Analytics", "$name = $value")
    }

}
