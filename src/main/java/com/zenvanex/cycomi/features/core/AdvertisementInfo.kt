package com.zenvanex.cycomi.features.core

/** 広告のIDを保持します。 */
internal data class AdvertisementInfo(
    /** 広告のADIDです。 */
    val adId: String,
    /** 広告のAdvertisingIdです。 */
    val advertisementId: String,
)
