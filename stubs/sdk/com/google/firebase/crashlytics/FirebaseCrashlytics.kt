// Stand-in for Firebase Crashlytics (a client of Google's crash-report server, which can't be
// reached here): writes each call to the Android log.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.Firebase

class FirebaseCrashlytics private constructor() {
    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }

    fun setUserId(id: String) {
        Log.i("FirebaseCrashlytics", "setUserId $id")
    }

    fun setCustomKey(key: String, value: String) {
        Log.i("FirebaseCrashlytics", "setCustomKey $key=$value")
    }

    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable)
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
