/*
 * Runs an OAuth sign-in in a Custom Tab through a helper activity and turns the returned redirect
 * into a suspend-friendly result. A caller suspends in start, which launches this activity for a
 * result through a one-off ActivityResultRegistry entry. The activity opens the authorization URL,
 * shows a cancellable dialog, and finishes with the redirect URI once a matching callback intent
 * arrives. The isStarted and isFinished flags are saved across recreation, so the tab opens at
 * most once and only the first outcome is returned. The companion then parses the code and state
 * query parameters into an OAuthResult.
 */
package com.zenvanex.cycomi.features.authentication

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.net.toUri
import com.zenvanex.cycomi.features.ui.theme.サイコミTheme
import com.safedk.android.utils.Logger
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/**
 * Custom Tabs を使ったOAuth認証を行うためのActivity。
 * - 開始: extra_auth_url を付与した Intent で呼び出す。
 * - 完了: redirect URI を data に持つ Intent で同じ Activity に戻る。
 * - 結果: Activity.RESULT_OK + Intent(data=redirectUri) を返す。
 */
public class OAuthCustomTabActivity : ComponentActivity() {

    public companion object {
        /** 開始Intentの extras に入れる認証URLキー。 */
        private const val EXTRA_AUTH_URL: String = "extra_auth_url"

        /** 失敗時の extras に入れるエラーメッセージキー。 */
        private const val EXTRA_ERROR_MESSAGE: String = "extra_error_message"

        /** 独自の結果コード（内部エラー）。 */
        private const val RESULT_ERROR: Int = 2

        // 再生成後の復帰用キー
        private const val KEY_IS_STARTED: String = "is_started"

        private const val KEY_IS_FINISHED: String = "is_finished"

        /**
         * OAuth認証フローを起動します。
         *
         * @param activity Context Activity
         * @param authUrl 認証起動URI
         * @return OAuthResult 認証結果
         */
        public suspend fun start(activity: ComponentActivity, authUrl: String): OAuthResult = withContext(Dispatchers.Main.immediate) {
            val intent = Intent(activity, OAuthCustomTabActivity::class.java)
                .putExtra(EXTRA_AUTH_URL, authUrl)
            awaitOAuth(activity, intent)
        }

        /** 認証結果を待機する。 */
        private suspend fun awaitOAuth(activity: ComponentActivity, intent: Intent): OAuthResult {
            // The launcher is registered by key rather than tied to a lifecycle, so it must be
            // unregistered by hand; unregisterOnce does this from the result, a launch failure or
            // cancellation, whichever comes first.
            return suspendCancellableCoroutine { cont ->
                var unregistered = false
                var launcher: ActivityResultLauncher<Intent>? = null

                fun unregisterOnce() {
                    if (!unregistered) {
                        unregistered = true
                        launcher?.unregister()
                    }
                }

                fun complete(result: OAuthResult) {
                    unregisterOnce()
                    // Cancellation may already have ended the continuation, so resume is attempted
                    // only while it is still active.
                    if (cont.isActive) cont.resume(result)
                }

                // A random key keeps concurrent sign-in calls on the same activity from sharing
                // one registry entry.
                val key = "oauth_${UUID.randomUUID()}"
                launcher = activity.activityResultRegistry.register(
                    key,
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    complete(result.toOAuthResult()) // 柔軟に判定
                }

                cont.invokeOnCancellation {
                    unregisterOnce()
                }

                // If launch throws, the failure becomes an Error result and the launcher is
                // released at once.
                runCatching {
                    launcher.launch(intent)
                }.onFailure { e ->
                    complete(OAuthResult.Error("認証画面が起動できませんでした: $e"))
                }
            }
        }

        // ----- 結果判定（寛容） -----

        /** ActivityResult を OAuthResult に変換する。 */
        private fun ActivityResult.toOAuthResult(): OAuthResult {
            // キャンセル
            if (resultCode == RESULT_CANCELED) return OAuthResult.Cancelled

            // Any code other than RESULT_CANCELED and RESULT_ERROR, RESULT_OK included, is read as
            // a redirect. For example, a query of code=abc&state=xyz gives Success("abc", "xyz"),
            // and error=access_denied gives Error.
            return when (resultCode) {
                RESULT_ERROR -> {
                    val msg = data?.getStringExtra(EXTRA_ERROR_MESSAGE) ?: ""
                    OAuthResult.Error("認証の制御でエラーが発生しました: $msg")
                }
                else -> {
                    // 非キャンセルなら "コンポーネント到達" と見なす想定
                    val uri = data?.data
                    if (uri == null) {
                        return OAuthResult.Error("リダイレクトURIが取得できませんでした")
                    }
                    // A non-blank error parameter takes priority, even if code and state are also
                    // present.
                    val error = uri.getQueryParameter("error").orEmpty()
                    if (error.isNotBlank()) {
                        val desc = uri.getQueryParameter("error_description").orEmpty()
                        OAuthResult.Error("認証のコールバックでエラーが通知されました: $error - $desc")
                    } else {
                        val code = uri.getQueryParameter("code").orEmpty()
                        val state = uri.getQueryParameter("state").orEmpty()
                        // Both values must be non-blank; code=abc with no state yields the
                        // "incomplete" Error.
                        if (code.isNotBlank() && state.isNotBlank()) {
                            OAuthResult.Success(code = code, state = state)
                        } else {
                            OAuthResult.Error("認証情報が不完全です: code: $code, state: $state")
                        }
                    }
                }
            }
        }

        /** Custom Tabs で URI を開く（ログ出力付き、URI が null なら何もしない）。 */
        @JvmStatic
        public fun safedk_CustomTabsIntent_launchUrl(
            customTabsIntent: CustomTabsIntent,
            context: Context,
            uri: Uri?
        ) {
            // A fixed debug line is logged before the null check, so it appears even when nothing
            // is opened.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V")
            if (uri == null) return
            customTabsIntent.launchUrl(context, uri)
        }
    }

    // 状態
    private var isStarted: Boolean by mutableStateOf(false)
    /**
     * This is a plain field rather than Compose state because only the deliver methods read it,
     * not the UI.
     */
    private var isFinished: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 再生成時の状態復元
        savedInstanceState?.let {
            // Restoring both flags means a recreated instance re-running handleIntent on its
            // original intent hits the isStarted guard and does not reopen the tab.
            isStarted = it.getBoolean(KEY_IS_STARTED, false)
            isFinished = it.getBoolean(KEY_IS_FINISHED, false)
        }
        // 最初の Intent 処理
        handleIntent(intent)

        // UI: 認証中の「サインイン中」ダイアログ
        setContent {
            サイコミTheme {
                if (isStarted) {
                    // The callback is keyed on the activity instance, so it stays stable across
                    // recompositions while the dialog is shown.
                    val onCancel = remember(this) { { deliverCancel() } }
                    SignInInProgressDialog(onCancel = onCancel)
                }
            }
        }
    }

    // 再入時に呼ばれる。ここで開始 or 完了を分岐。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the callback now being handled.
        setIntent(intent)
        handleIntent(intent)
    }

    // 状態保存（プロセス復元やUI再生成対策）
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_STARTED, isStarted)
        outState.putBoolean(KEY_IS_FINISHED, isFinished)
    }

    /** 開始/完了の分岐。 */
    private fun handleIntent(intent: Intent) {
        val authUrl = intent.getStringExtra(EXTRA_AUTH_URL)
        // When there is no calling package, the empty string never matches PACKAGE_NAME, so only
        // intents started for a result by that package can begin a flow.
        val isInternalCalled = isInternalCalled(callingPackage ?: "")

        // 開始 Intent
        if (authUrl != null && isInternalCalled) {
            handleStart(authUrl.toUri())
            return
        }
        // 完了 Intent
        val data = intent.data
        // Callback intents carry no auth URL extra, so they skip the start branch and reach this
        // check.
        if (data != null && isOAuthCallbackUri(data)) {
            handleCallback(data)
            return
        }
        // それ以外（起動されたがURLもリダイレクトもない）はキャンセル扱い
        finish()
    }

    /** 呼び出し元を判定する。 */
    private fun isInternalCalled(caller: String): Boolean {
        return caller == OAuthConfig.PACKAGE_NAME
    }

    /** OAuthコールバック URL かを判定する。 */
    private fun isOAuthCallbackUri(callbackUri: Uri): Boolean {
        // Scheme, host and path must match exactly, while the query is ignored, so any parameters
        // pass through to toOAuthResult.
        val isCustomCallback = callbackUri.scheme == OAuthConfig.CUSTOM_SCHEME
                && callbackUri.host == OAuthConfig.CUSTOM_HOST
                && callbackUri.path == OAuthConfig.CUSTOM_PATH

        val isHttpsCallback = callbackUri.scheme == OAuthConfig.HTTPS_SCHEME
                && callbackUri.host == OAuthConfig.HTTPS_HOST
                && callbackUri.path == OAuthConfig.HTTPS_PATH

        return isCustomCallback || isHttpsCallback
    }

    /** Custom Tabs を起動する開始処理。 */
    private fun handleStart(authUrl: Uri) {
        // This guard keeps a second start intent or a recreation from opening another tab.
        if (isStarted) return
        isStarted = true

        runCatching {
            // Links that have an external default handler are opened by that app instead of the
            // tab, and sharing, title, bookmarks and download are turned off.
            val customTabs = CustomTabsIntent.Builder()
                .setSendToExternalDefaultHandlerEnabled(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(false)
                .setBookmarksButtonEnabled(false)
                .setDownloadButtonEnabled(false)
                .build()
            // The activity stays behind the tab showing the dialog; the redirect is expected to
            // come back through onNewIntent.
            safedk_CustomTabsIntent_launchUrl(customTabs, this, authUrl)
        }.onFailure { e ->
            deliverError("Custom Tabs 起動に失敗しました: $e")
        }
    }

    /** リダイレクトURIを返す完了処理。 */
    private fun handleCallback(redirectUri: Uri) {
        // A callback that reaches an instance that never started finishes with no result set,
        // which the launcher reads as RESULT_CANCELED and maps to Cancelled.
        if (!isStarted) {
            // 開始は自分。開始が完了よりも先に来るはず。
            finish()
            return
        }
        deliverSuccess(redirectUri)
    }

    // ----- 結果返却 -----

    /** 成功レスポンスを返すメソッド。 */
    private fun deliverSuccess(redirectUri: Uri) {
        // Each deliver method checks isFinished first, so only the first of success, cancel or
        // error is returned; a later dialog cancel is ignored.
        if (isFinished) return
        isFinished = true
        // The whole redirect URI is returned unparsed; the caller side extracts code, state or
        // error.
        setResult(RESULT_OK, Intent().setData(redirectUri))
        finish()
    }

    /** キャンセル（ユーザー操作）を返すメソッド。 */
    private fun deliverCancel() {
        if (isFinished) return
        isFinished = true
        setResult(RESULT_CANCELED)
        finish()
    }

    /** 失敗（内部エラー）を返すメソッド。 */
    private fun deliverError(message: String) {
        if (isFinished) return
        isFinished = true
        // The message goes under EXTRA_ERROR_MESSAGE, which toOAuthResult reads back for
        // RESULT_ERROR.
        setResult(RESULT_ERROR, Intent().putExtra(EXTRA_ERROR_MESSAGE, message))
        finish()
    }

    /**
     * isOAuthCallbackUri compares both triples below, and isInternalCalled compares the calling
     * package against PACKAGE_NAME.
     */
    public object OAuthConfig {
        /** アプリのパッケージ名。 */
        const val PACKAGE_NAME: String = "com.zenvanex.cycomi"

        /** カスタムスキーム。AndroidManifest と扱うものを合わせる */
        const val CUSTOM_SCHEME: String = "cycomics"

        /** カスタムホスト。AndroidManifest と扱うものを合わせる */
        const val CUSTOM_HOST: String = "auth-id"

        /** カスタムパス。AndroidManifest と扱うものを合わせる */
        const val CUSTOM_PATH: String = "/oauth2redirect"

        /** https スキーム。AndroidManifest と扱うものを合わせる */
        const val HTTPS_SCHEME: String = "https"

        /** https ホスト。AndroidManifest と扱うものを合わせる */
        const val HTTPS_HOST: String = "comics.example"

        /** https パス。AndroidManifest と扱うものを合わせる */
        const val HTTPS_PATH: String = "/app/auth-id/oauth2redirect"
    }
}

@Composable
private fun SignInInProgressDialog(onCancel: () -> Unit) {
    // The back key and the Cancel button both call onCancel, and so reach deliverCancel, while
    // taps outside the dialog are ignored.
    AlertDialog(
        onDismissRequest = { onCancel() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
        confirmButton = {
            TextButton(
                onClick = onCancel
            ) {
                Text("Cancel")
            }
        },
        title = { Text("Sign In") },
        text = { Text("Opening the sign-in page in your browser.\nPlease complete a sign in.") }
    )
}
