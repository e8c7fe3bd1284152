/*
 * Runs one-time app startup: it creates the ad, storage, and secret singletons synchronously, then
 * launches a background coroutine that walks through the remaining startup steps in a fixed order.
 * That order is app info, network, ads, the user secret, WebView debugging, user and contact IDs,
 * and a storage check. Dialog-driven steps suspend the coroutine until the user responds. Progress
 * is reported through MainActivity.systemState, which gets an interrupted flag on errors and the
 * completed flag only as the last step.
 */
package com.zenvanex.cycomi

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.webkit.WebView
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.DialogViewer
import com.zenvanex.cycomi.features.core.LegacyLocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.zenvanex.cycomi.features.core.advertisement.CycomiAdProvider
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.features.core.utils.ByteUnit
import com.zenvanex.cycomi.features.core.utils.NetworkUtil
import com.zenvanex.cycomi.features.core.utils.StringConverter
import com.zenvanex.cycomi.features.startupError.StartupClientError
import com.zenvanex.cycomi.features.startupError.StartupError
import com.zenvanex.cycomi.features.user.SetupSecretResult
import com.zenvanex.cycomi.features.user.UserSecretController
import com.google.android.gms.ads.MobileAds
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object ApplicationInitializer {

    // 1GB
    private const val MINIMUM_FREE_BYTES = 1024L * 1024L * 1024L

    /**
     * Set before any work begins, so a second call to initializeIfNeeded returns immediately even
     * if the first call's coroutine is still running.
     */
    private var isInitializationStarted: Boolean = false
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope, and
     * Dispatchers.IO runs the startup sequence off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun initializeIfNeeded(applicationContext: Context) {
        if (isInitializationStarted) {
            return
        }
        // The create calls below run before the coroutine launches, so each instance accessor used
        // inside it already has its object.
        isInitializationStarted = true

        // Providerの生成
        CycomiAdProvider.create(applicationContext)

        LegacyLocalDataAccessor.create(applicationContext)
        LocalDataAccessor.create(applicationContext)
        UserSecretController.create()

        // The network check precedes the ad and secret steps, because the loop only exits once
        // NetworkUtil reports a connection.
        appScope.launch {
            // AppInfo初期化
            val frontUrl = AppInfo.frontUrl
            if (frontUrl.isEmpty()) {
                handleUnrecoverableError(applicationContext, StartupClientError.GetAppInfoError)
            }
            ClientLogger.setCycomiUrl(frontUrl)

            // ネットワーク接続
            retryCheckNetwork(applicationContext)

            // 広告
            initMobileAds(applicationContext)
            CycomiAdProvider.instance.initialize()

            // アプリ情報の初期化・更新
            setupApp(applicationContext)

            // ログ関係
            val isLocalEnable = LocalDataAccessor.instance.get(LocalDataKeys.webViewIsInspectable)
                ?: AppInfo.enableDebugCommands
            setWebContentsDebuggingEnabled(isLocalEnable)

            // ユーザIDのセット
            val userId = LocalDataAccessor.instance.get(LocalDataKeys.userId)
            if (userId != null) {
                NotificationRegister.instance.setUserId(userId)
                CycomiAdProvider.instance.setUserId(userId)
                ClientLogger.setCycomiUserId(userId)
            }

            // ContactIdのセット
            val contactId = LocalDataAccessor.instance.get(LocalDataKeys.contactId)
            if (contactId != null) {
                ClientLogger.setContactId(contactId)
            }

            // 端末の残りストレージ容量のチェック
            checkDiskSpaceAndWarn(applicationContext)

            // Reached only after every step above has returned, including any dialogs the user had
            // to answer.
            MainActivity.systemState.setIsInitializationCompleted(true)
        }
    }


    /**
     * アプリの初期セットアップ
     */
    suspend fun setupApp(applicationContext: Context) {
        // A SUCCESS with a temporary secret registers nothing with notifications or the logger.
        when (UserSecretController.instance.setupSecret()) {
            SetupSecretResult.SUCCESS -> {
                if (!UserSecretController.instance.isTemporarySecret) {
                    val newSecret = UserSecretController.instance.secret
                    // ユーザ情報を登録
                    NotificationRegister.instance.setSecret(newSecret)
                    ClientLogger.setSecret(newSecret)
                }
            }
            SetupSecretResult.SAVE_LEGACY_SECRET_FAILED -> {
                handleUnrecoverableError(
                    applicationContext,
                    StartupClientError.InitializeSecretError
                )
            }
            // Unlike the SAVE failure, this case is recovered by regenerating a secret rather than
            // showing a startup error.
            SetupSecretResult.GET_LEGACY_SECRET_FAILED -> {
                handleAccountMigrationError(applicationContext)
            }
        }
    }

    /**
     * リカバリ不可のエラーを処理
     */
    private suspend fun handleUnrecoverableError(
        context: Context,
        errorType: StartupClientError
    ) {
        // アプリの起動処理を中断
        MainActivity.systemState.setIsStartupInterrupted(true)

        // エラー情報を記録
        ClientLogger.errorOccurred(
            "起動エラー発生 code:${errorType.code}",
            ""
        )

        // エラーを表示
        val startupError = StartupError(context)
        // Suspends while the error is shown, which holds the startup coroutine at this point.
        startupError.showStartupClientError(errorType)
    }

    /**
     * アカウント移行に失敗した場合の処理
     */
    private suspend fun handleAccountMigrationError(context: Context) {
        MainActivity.systemState.setIsStartupInterrupted(true)
        val startupError = StartupError(context)
        // The interrupted flag stays true while the user confirms account recovery, and it is
        // cleared only after a new secret has been generated.
        startupError.confirmRecoveryAccount()
        UserSecretController.instance.regenerateSecret()
        MainActivity.systemState.setIsStartupInterrupted(false)
    }

    /**
     * 端末の残りストレージ容量をチェック
     * 臨界値を下回る場合、ユーザにワーニングを表示
     */
    internal suspend fun checkDiskSpaceAndWarn(context: Context) {
        withContext(Dispatchers.IO) {
            // A null result, meaning the lookup failed and was logged, skips the warning entirely.
            val availableSpace: Long = getStorageSpace(context) ?: return@withContext

            // The threshold is 1024³ = 1,073,741,824 bytes. For example, 500,000,000 free bytes
            // falls below it, so the dialog is shown with that amount converted in megabyte units.
            if (availableSpace < MINIMUM_FREE_BYTES) {
                val convertedSpaceSize =
                    StringConverter.bytesString(availableSpace, ByteUnit.MBYTE)
                val dialogViewer = DialogViewer()
                val description = """
                    端末の空き容量が低下しているため、サイコミが正常に動作しない可能性があります。
                    不要なデータの削除など、空き容量の確保をお願いいたします。
                    現在の空き容量は、${convertedSpaceSize}です。
                    """.trimIndent()
                dialogViewer.openErrorDialog("端末の空き容量が不足しています", description)
            }
        }
    }

    /**
     * 端末の残りストレージ容量を取得
     * @return 残りストレージ容量 (処理に失敗すればnull)
     */
    internal fun getStorageSpace(context: Context): Long? {
        return try {
            val storageStatsManager =
                context.getSystemService(StorageStatsManager::class.java)
            // Resolves the storage volume that holds the app data directory, so the free bytes
            // reported are for that volume.
            val uuid = context.getSystemService(StorageManager::class.java).getUuidForPath(
                Environment.getDataDirectory()
            )
            storageStatsManager.getFreeBytes(uuid)
        } catch (e: Exception) {
            // Every exception lands here, and the null return tells the caller to skip the check
            // instead of failing startup.
            ClientLogger.recordClientErrorFacade(
                "ApplicationInitializer.getStorageSpace",
                "ディスク空き容量の取得に失敗しました: $e"
            )
            null
        }
    }

    /**
     * ネットワーク接続を確認（リトライが押されたら再チェック）
     */
    internal suspend fun retryCheckNetwork(context: Context) {
        // Each pass re-tests connectivity, and a failure blocks in the dialog until Retry is
        // pressed, so this returns only once a connection is seen.
        while (true) {
            if (NetworkUtil.isConnected(context)) break
            showNetworkErrorAndRetry()
        }
    }

    private suspend fun showNetworkErrorAndRetry() {
        // The continuation resumes only from the positive button's callback, which ties the loop's
        // next check to that press.
        suspendCancellableCoroutine { continuation ->
            val dialogViewer = DialogViewer()
            dialogViewer.openErrorDialog(
                "ネットワークに接続できません",
                "通信状況のご確認をお願いします",
                "リトライ",
                onPositivePressed = {
                    continuation.resume(Unit) { _, _, _ -> }
                    true
                })
        }
    }

    /**
     * 広告実装
     */
    internal suspend fun initMobileAds(context: Context) =
        withContext(Dispatchers.IO) {
            // Converts the MobileAds completion callback into a suspension, so CycomiAdProvider is
            // initialized only after the SDK reports it is ready.
            suspendCoroutine { continuation ->
                MobileAds.initialize(context) {
                    continuation.resume(Unit)
                }
            }
        }

    /**
     * アプリ内WebViewのConnect Devtools開発者向けデバッグ機能のオンオフ
     */
    internal suspend fun setWebContentsDebuggingEnabled(enabled: Boolean) {
        // Main.immediate runs the WebView call on the main thread, and it skips the redispatch
        // when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            WebView.setWebContentsDebuggingEnabled(enabled)
        }
    }
}
