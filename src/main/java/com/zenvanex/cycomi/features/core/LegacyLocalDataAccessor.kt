/*
 * Holds one process-wide LegacyDataHelper and reads entries of its stored JSON object by key;
 * create must run before getInstance, which otherwise throws because the lateinit instance is
 * unset.
 */
package com.zenvanex.cycomi.features.core

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

class LegacyLocalDataAccessor private constructor(context: Context) {
    companion object {
        private lateinit var instance: LegacyLocalDataAccessor
        fun getInstance(): LegacyLocalDataAccessor {
            return instance
        }

        fun create(context: Context) {
            if (::instance.isInitialized) return

            instance = LegacyLocalDataAccessor(context)
        }
    }

    private val legacyDataHelper = LegacyDataHelper(context)

    fun hasOldStorage(): Boolean {
        return legacyDataHelper.isTableExists()
    }

    operator fun get(key: String): String? {
        legacyDataHelper.getValue()?.let { json ->
            try {
                // The whole JSON text is parsed again on every lookup; a missing key or text that
                // is not an object throws JSONException and falls through to null.
                return JSONObject(json).getString(key)
            } catch (e: JSONException) {
                ClientLogger.recordClientErrorFacade(
                    "LegacyLocalDataAccessor.get", "JSONデータからのパース失敗", e.toString())
            }
        }

        return null
    }
}
