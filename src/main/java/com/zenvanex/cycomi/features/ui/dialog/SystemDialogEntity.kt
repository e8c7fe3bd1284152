/*
 * Content of one system dialog: a title, a message, a required positive button, and optional
 * negative and neutral buttons, each with its action.
 */
package com.zenvanex.cycomi.features.ui.dialog

interface SystemDialogEntity {
    val title: String
    val message: String
    val positiveButtonText: String
    val onPositivePressed: () -> Unit
    val negativeButtonText: String?
    val onNegativePressed: () -> Unit
    val neutralButtonText: String?
    val onNeutralPressed: () -> Unit
}
