/*
 * Pulls a redirect target from an incoming URL scheme as a ready-made query string, or an empty
 * string when none applies. It tries tracked links first, then the cycomics scheme, then any other
 * URL's query.
 */
package com.zenvanex.cycomi.features.core.utils

import android.net.Uri

class UrlHelper {

    companion object {
        /**
         * URLSchemeからリダイレクトURLパラメーターを取得する
         * @param urlScheme
         * @return redirect parameter | empty(パラメーター無し or URLScheme無効)
         */
        fun getUrlParameterFromUrlScheme(urlScheme: String): String {
            val splitString = urlScheme.split("//")
            // Input without a "//" separator is treated as invalid.
            if (splitString.count() < 2) return ""

            return when {
                urlScheme.contains("adj_t") -> {
                    val adjDeepLink = extractQueryParameter(urlScheme, "adj_deep_link")
                    if (adjDeepLink.orEmpty().contains("//")) {
                        "?redirect=${adjDeepLink?.split("//")?.get(1)}"
                    } else {
                        ""
                    }

                }
                splitString.first() == "cycomics:" -> {
                    if (splitString[1].isNotEmpty()) "?redirect=${splitString[1]}" else ""
                }
                else -> Uri.parse(urlScheme).query?.let { "?redirect=$it" } ?: ""
            }
        }

        /**
         * Returns null when the key is absent.
         */
        fun extractQueryParameter(url: String, key: String): String? {
            return Uri.parse(url).getQueryParameter(key)
        }
    }
}
