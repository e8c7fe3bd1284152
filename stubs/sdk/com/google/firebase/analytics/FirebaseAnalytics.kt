// Stand-in for Firebase Analytics (a client of Google's analytics server, which can't be reached
// here): writes each call to the Android log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }

    fun setUserId(id: String?) {
        Log.i("FirebaseAnalytics", "setUserId $id")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "logEvent $name $params")
    }
}
