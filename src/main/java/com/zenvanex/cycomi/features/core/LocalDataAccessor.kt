/*
 * Stores and reads typed values in the default SharedPreferences, choosing the typed accessor from
 * the class declared in each LocalDataKeys.Key. It is a lazily created singleton: create must be
 * called once before getInstance, and any later create calls are ignored.
 */
package com.zenvanex.cycomi.features.core

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class LocalDataAccessor private constructor(context: Context) {
    companion object {
        @get:JvmName("instanceValue")
        lateinit var instance: LocalDataAccessor
            private set
        fun getInstance(): LocalDataAccessor {
            return instance
        }

        fun create(context: Context) {
            if (::instance.isInitialized) return

            instance = LocalDataAccessor(context)
        }
    }

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun <T: Any?> put(key: LocalDataKeys.Key<T>, value: T): Boolean {
        var isCommit: Boolean?
        sharedPreferences.edit().let { editor ->
            isCommit = when(key.valueType) {
                String::class.java -> editor?.putString(key.key, value as String)?.commit()
                Int::class.java -> editor?.putInt(key.key, value as Int)?.commit()
                Boolean::class.java -> editor?.putBoolean(key.key, value as Boolean)?.commit()
                else -> null
            }
        }
        if(isCommit != true) {
            ClientLogger.recordClientErrorFacade(
                "LocalDataAccessor.put", "データ保存失敗")
        }
        return isCommit == true
    }

    fun <T: Any?> get(key: LocalDataKeys.Key<T>): T? {
        // This check lets null mean absent, so the defaults below are never returned for missing
        // keys; for example, an unset Boolean key yields null, not false.
        if (!sharedPreferences.contains(key.key)) return null

        when (key.valueType) {
            String::class.java -> return sharedPreferences.getString(key.key, "") as? T
            Int::class.java -> return sharedPreferences.getInt(key.key, -1)  as? T
            Boolean::class.java -> return sharedPreferences.getBoolean(key.key, false) as? T
        }
        ClientLogger.recordClientErrorFacade(
            "LocalDataAccessor.get", "無効なデータ型")
        return null
    }

    fun <T: Any?> delete(key: LocalDataKeys.Key<T>): Boolean {
        return sharedPreferences.edit()
            .remove(key.key)
            .commit()
    }
}
