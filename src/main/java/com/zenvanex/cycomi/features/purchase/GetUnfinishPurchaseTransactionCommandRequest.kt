package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandRequest

import kotlinx.serialization.Serializable

/**
 * 未完了トランザクションを取得するCommandのリクエスト
 */
@Serializable
class GetUnfinishPurchaseTransactionCommandRequest: ICommandRequest
