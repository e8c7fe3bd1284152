/*
 * Defines the JSON shape of an open-dialog request: title, message and positive button text are
 * required, and the negative and neutral texts default to null when absent.
 */
package com.zenvanex.cycomi.features.ui.dialog

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
data class OpenSystemDialogCommandRequest(
    val title: String,
    val message: String,
    val positiveButtonText: String,
    val negativeButtonText: String? = null,
    val neutralButtonText: String? = null,
) : ICommandRequest
