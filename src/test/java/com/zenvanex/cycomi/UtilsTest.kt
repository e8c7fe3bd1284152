/*
 * Pins the shared utilities. Deep links become redirect query strings, bytes and ratios become
 * display strings, and a logged decimal keeps full precision through a Bundle. JS API names are
 * looked up by exact, case-sensitive match.
 */
package com.zenvanex.cycomi

import com.zenvanex.cycomi.features.core.utils.ByteUnit
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import com.zenvanex.cycomi.features.core.utils.StringConverter
import com.zenvanex.cycomi.features.core.utils.UrlHelper
import com.zenvanex.cycomi.features.featureFunctions.JsApiType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun deepLinksBecomeRedirectParameters() {
        assertEquals("?redirect=episode/12", UrlHelper.getUrlParameterFromUrlScheme("cycomics://episode/12"))
        assertEquals("", UrlHelper.getUrlParameterFromUrlScheme("cycomics://"))
        assertEquals(
            "?redirect=title/3",
            UrlHelper.getUrlParameterFromUrlScheme("https://app.adjust.com/abc?adj_t=xyz&adj_deep_link=cycomics%3A%2F%2Ftitle%2F3")
        )
        // For another http link, the whole query a=1&b=2 becomes the redirect value as it stands,
        // without escaping.
        assertEquals("?redirect=a=1&b=2", UrlHelper.getUrlParameterFromUrlScheme("https://host.example/path?a=1&b=2"))
        assertEquals("", UrlHelper.getUrlParameterFromUrlScheme("no-scheme"))
        // An adj_deep_link value that has no scheme gives an empty string, as a bare string does.
        assertEquals("", UrlHelper.getUrlParameterFromUrlScheme("https://app.adjust.com/abc?adj_t=xyz&adj_deep_link=episode5"))
    }

    @Test
    fun convertsBytesAndPercentages() {
        // 1,572,864 bytes is 1.5 × 1,048,576, so MBYTE counts 1024-based megabytes.
        assertEquals("1.5 MB", StringConverter.bytesString(1_572_864, ByteUnit.MBYTE))
        assertEquals("33%", StringConverter.percentageString(1, 3, 0..0))
        // A zero total gives null instead of dividing by zero.
        assertNull(StringConverter.percentageString(1, 0))
    }

    @Test
    fun loggedDecimalsKeepTheirPrecision() {
        // A delta of 0.0 demands the exact double back, so a float along the way would fail this
        // test.
        assertEquals(1.23456789, EncodableDictionary().add("price", 1.23456789).toBundle().getDouble("price"), 0.0)
    }

    @Test
    fun apiNamesMatchExactly() {
        assertEquals(JsApiType.GetSecret, JsApiType.stringToType("GetSecret"))
        // Lookup is case-sensitive, so a lower-case first letter gives null.
        assertNull(JsApiType.stringToType("getSecret"))
    }
}
