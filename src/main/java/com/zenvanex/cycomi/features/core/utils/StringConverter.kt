/*
 * Formats ratios as Japanese-locale percentages and byte counts as scaled sizes with a unit label,
 * both rounding half up.
 */
package com.zenvanex.cycomi.features.core.utils

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

internal object StringConverter {
  internal fun percentageString(
    numerator: Int,
    denominator: Int,
    fractionDigits: IntRange = 0..1,
  ): String? {
    // Returns null instead of dividing by zero.
    if (denominator == 0) {
      return null
    }

    // With the default 0..1, 1 of 3 gives 0.333… and formats as 33.3%.
    return NumberFormat.getPercentInstance(Locale("ja", "JP")).apply {
      minimumFractionDigits = fractionDigits.first
      maximumFractionDigits = fractionDigits.last
      roundingMode = RoundingMode.HALF_UP
    }.format(numerator.toDouble() / denominator)
  }

  internal fun bytesString(
    bytes: Long,
    unit: ByteUnit,
    maxDigits: Int = 1,
  ): String {
    // For example, 1536 bytes in KBYTE is 1536 / 1024 = 1.5, giving "1.5 KB"; this uses the
    // default locale, unlike percentageString.
    val convertedValue = bytes.toDouble() / unit.getDivisor()
    val numberFormat = NumberFormat.getNumberInstance().apply {
      maximumFractionDigits = maxDigits
      minimumFractionDigits = 0
      roundingMode = RoundingMode.HALF_UP
    }

    return numberFormat.format(convertedValue) + " " + unit.toString()
  }
}
