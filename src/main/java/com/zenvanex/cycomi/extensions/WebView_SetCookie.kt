/*
 * Writes one cookie for a URL's host into the shared CookieManager with a 400-day expiry, or
 * clears every cookie, reporting completion by callback.
 */
package com.zenvanex.cycomi.extensions

import android.webkit.CookieManager
import android.webkit.WebView
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

fun WebView.setCookie(url: URL, key: String, value: String, isProxy: Boolean, onComplete: () -> Unit) {
    val cookieManager = CookieManager.getInstance()

    // Cookieの有効期限を400日後に設定する
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DATE, 400)
    // Locale.US keeps day and month names in English.
    val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    sdf.timeZone = TimeZone.getTimeZone("GMT")
    val expiresStr = sdf.format(calendar.time)

    // Non-proxy hosts get a leading dot, so subdomains share the cookie.
    cookieManager.setCookie((if (isProxy) "" else ".") + url.host, "$key=$value; Expires=$expiresStr") {
        onComplete()
    }
}

fun WebView.removeAllCookies(onComplete: () -> Unit) {
    CookieManager.getInstance().removeAllCookies() { onComplete() }
}
