/*
 * Holds identifiers of a shown rewarded ad; creative and DSP fields may be null.
 */
package com.zenvanex.cycomi.features.core.advertisement

data class RewardedAdInfo(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val creativeId: String?,
    val dspName: String?,
    val dspId: String?,
)
