/*
 * Byte size units, each dividing by a power of 1024 and showing a short label.
 */
package com.zenvanex.cycomi.features.core.utils

import kotlin.math.pow

enum class ByteUnit(private val power: Int) {
  KBYTE(1),
  MBYTE(2),
  GBYTE(3),
  TBYTE(4);

  /**
   * MBYTE gives 1024^2 = 1048576.
   */
  internal fun getDivisor(): Double {
    return 1024.0.pow(power.toDouble())
  }

  override fun toString(): String {
    return when (this) {
      KBYTE -> "KB"
      MBYTE -> "MB"
      GBYTE -> "GB"
      TBYTE -> "TB"
    }
  }
}
