// Stand-in for the analytics SDK's client, which no registry here serves and whose service can't be
// reached: it keeps the user properties and, while collection is enabled, records each event with
// its parameters and the current user properties to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private val userProperties = sortedMapOf<String, String?>()
    private var collectionEnabled = true
    private var sessionTimeoutMillis = 0L

    fun setSessionTimeoutDuration(milliseconds: Long) {
        sessionTimeoutMillis = milliseconds
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        val values = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "event $name {$values} user $userProperties session timeout ${sessionTimeoutMillis}ms")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
