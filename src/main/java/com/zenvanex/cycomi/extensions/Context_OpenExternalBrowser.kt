package com.zenvanex.cycomi.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the url in the browser, as a new task.
 */
fun Context.openExternalBrowser(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
