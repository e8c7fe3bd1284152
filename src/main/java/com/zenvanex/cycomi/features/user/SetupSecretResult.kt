/*
 * Outcome of secret setup: success, or failure to save or get the legacy secret.
 */
package com.zenvanex.cycomi.features.user

enum class SetupSecretResult {
    SUCCESS,
    SAVE_LEGACY_SECRET_FAILED,
    GET_LEGACY_SECRET_FAILED
}
