/*
 * Reads one value from a legacy SQLite database that the app opens but never creates tables in or
 * migrates. getValue first calls isTableExists, which looks up the key/value table in
 * sqlite_master, then returns the value column of the row keyed "data". Both methods log every
 * failure through ClientLogger and return false or null instead of throwing, and each closes its
 * database in finally.
 */
package com.zenvanex.cycomi.features.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

// 旧ローカル保存領域(RKStorage)からの読み出し用
class LegacyDataHelper(context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null, DATABASE_VERSION
) {
    companion object {
        private const val DATABASE_NAME = "RKStorage"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "catalystLocalStorage"
        private const val KEY_COLUMN = "key"
        private const val VALUE_COLUMN = "value"
        private const val DATA_KEY = "data"
    }

    /**
     * A row in sqlite_master proves the table exists even when the table holds no rows; any
     * exception, including one raised while opening the file, ends in false.
     */
    fun isTableExists(): Boolean {
        var dataBase: SQLiteDatabase? = null
        try {
            dataBase = readableDatabase
            dataBase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(
                TABLE_NAME
            )).use { cursor ->
                if (cursor.moveToFirst()) {
                    return true
                }
                ClientLogger.recordClientErrorFacade(
                    "LegacyDataHelper.isTableExists", "旧ローカル保存領域テーブル内にデータが存在しない")
            }
        } catch (e: SQLiteException) {
            ClientLogger.recordClientErrorFacade(
                "LegacyDataHelper.isTableExists", "データベースエラー", e.toString())
        } catch (e: Exception) {
            ClientLogger.recordClientErrorFacade(
                "LegacyDataHelper.isTableExists", "想定外のエラー", e.toString())
        } finally {
            // The database is closed here, so getValue's own readableDatabase call must reopen the
            // connection.
            dataBase?.close()
        }
        ClientLogger.recordClientErrorFacade("LegacyDataHelper.isTableExists", "結果返却：旧テーブルなし")
        return false
    }

    fun getValue(): String? {
        var dataBase: SQLiteDatabase? = null
        try {
            if (!isTableExists()) {
                ClientLogger.recordClientErrorFacade(
                    "LegacyDataHelper.getValue", "旧ローカル保存領域テーブルが存在しない")
                return null
            }
            dataBase = readableDatabase
            dataBase.query(TABLE_NAME, arrayOf(VALUE_COLUMN), "$KEY_COLUMN = ?", arrayOf(
                DATA_KEY
            ), null, null, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read; a NULL value column comes back as null,
                    // and returning inside use still closes the cursor and then the database.
                    return cursor.getString(cursor.getColumnIndexOrThrow(VALUE_COLUMN))
                }
                else {
                    ClientLogger.recordClientErrorFacade(
                        "LegacyDataHelper.getValue", "旧ローカル保存領域テーブル内にデータが存在しない")
                }
            }
        } catch (e: SQLiteException) {
            ClientLogger.recordClientErrorFacade(
                "LegacyDataHelper.getValue", "データベースエラー", e.toString())
        } catch (e: Exception) {
            ClientLogger.recordClientErrorFacade(
                "LegacyDataHelper.getValue", "想定外のエラー", e.toString())
        } finally {
            dataBase?.close()
        }
        ClientLogger.recordClientErrorFacade("LegacyDataHelper.getValue", "結果返却：旧ローカルストレージの読み出し失敗")
        return null
    }

    /**
     * If the file is absent, opening it creates an empty database, so isTableExists reports false
     * and getValue returns null.
     */
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
