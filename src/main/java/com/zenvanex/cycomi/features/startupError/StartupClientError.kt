/*
 * Client-side startup failures, each carrying the code shown in error dialogs.
 */
package com.zenvanex.cycomi.features.startupError

enum class StartupClientError(val code: String) {
    GetAppInfoError("001"),
    InitializeSecretError("002"),
    InitializeAdjustError("003"),
    GetRedirectUrlError("004"),
}
