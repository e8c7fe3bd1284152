/*
 * Holds the user's secret as a process-wide singleton and keeps it in step with local storage.
 * create() must run before getInstance(), and setupSecret() before secret is read. setupSecret
 * looks in the current key, then the archived key, then legacy storage, and otherwise makes a
 * temporary UUID. A temporary secret stays unsaved until commitSecret writes it, and
 * deleteUserInfo clears it together with the stored user and contact ids.
 */
package com.zenvanex.cycomi.features.user

import com.zenvanex.cycomi.features.core.LegacyLocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import java.util.UUID

/**
 * ユーザーシークレットキー（パスワード）を保持するクラスです。
 */
class UserSecretController private constructor() {

    private val localDataAccessor = LocalDataAccessor.getInstance()
    private val legacyLocalDataAccessor = LegacyLocalDataAccessor.getInstance()

    /**
     * シークレットキー
     */
    var secret: String = ""
        private set

    // シークレットが一時生成されたもの（永続化されていない）かどうか？
    @get:JvmName("getIsTemporarySecret")
    var isTemporarySecret: Boolean = true
        private set

    companion object {

        @get:JvmName("instanceValue")
        lateinit var instance: UserSecretController
            private set

        /**
         * Throws UninitializedPropertyAccessException if create() has not run yet, because
         * instance is lateinit.
         */
        fun getInstance(): UserSecretController {
            return instance
        }

        fun create() {
            // A second call keeps the existing instance and the secret it has already loaded.
            if (::instance.isInitialized) return
            instance = UserSecretController()
        }
    }

    /**
     * 端末に保存されたシークレットキーをセットアップします。
     * 旧ローカル保存領域からのシークレットのマイグレーション、旧バージョンからアップデートした時の処理もこのメソッドで処理されます。
     * @see SetupSecretResult
     */
    fun setupSecret(): SetupSecretResult {

        val secret = localDataAccessor.get(LocalDataKeys.secret)
        if (secret != null) {
            this.secret = secret
            isTemporarySecret = false
        } else {
            // アーカイブの取得を試みる
            val archivedSecret = localDataAccessor.get(LocalDataKeys.archivedSecret)
            // A secret found under the archived key is written back to the primary key, and the
            // archived entry is left in place.
            if (archivedSecret != null) {
                // シークレットとして保存し直す
                if (!localDataAccessor.put(LocalDataKeys.secret, archivedSecret)) {
                    // On this early return the in-memory secret keeps its previous value, which is
                    // "" on first setup.
                    return SetupSecretResult.SAVE_LEGACY_SECRET_FAILED
                }
                this.secret = archivedSecret
                isTemporarySecret = false

            } else if (legacyLocalDataAccessor.hasOldStorage()) {
                val legacySecret = legacyLocalDataAccessor.get("secret")
                if (legacySecret == null) {
                    // Old storage exists but holds no secret, so no new secret is generated and
                    // setup reports failure.
                    return SetupSecretResult.GET_LEGACY_SECRET_FAILED
                }

                if (!localDataAccessor.put(LocalDataKeys.secret, legacySecret)) {
                    return SetupSecretResult.SAVE_LEGACY_SECRET_FAILED
                }

                this.secret = legacySecret
                isTemporarySecret = false

            } else {
                // The generated secret is only in memory, so a caller must call commitSecret to
                // keep it across restarts.
                generateSecret()
            }
        }

        return SetupSecretResult.SUCCESS
    }

    /**
     * 現在保持しているシークレットで保存
     */
    fun commitSecret(): Boolean {
        if (localDataAccessor.put(LocalDataKeys.secret, secret)) {
            isTemporarySecret = false
            return true
        }
        return false
    }

    /**
     * シークレットキーの再生成
     */
    fun regenerateSecret() {
        generateSecret()
    }

    /**
     * ユーザーに関する情報の削除
     */
    fun deleteUserInfo(): Boolean {
        try {
            // The ids are removed and memory is reset only after the secret deletion succeeds. The
            // results of the id deletions are ignored, and any exception makes the method return
            // false.
            if (localDataAccessor.delete(LocalDataKeys.secret)) {
                secret = ""
                isTemporarySecret = true
                localDataAccessor.delete(LocalDataKeys.userId)
                localDataAccessor.delete(LocalDataKeys.contactId)
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * シークレットキーの再生成
     */
    private fun generateSecret() {
        // Gives a random 36-character string such as 8-4-4-4-12 hex groups.
        secret = UUID.randomUUID().toString()
        isTemporarySecret = true
    }
}
