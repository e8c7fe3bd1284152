/*
 * Wraps the IABPlugin billing bridge behind one process-wide instance, turning its callback
 * objects into Kotlin lambdas that carry CycomiError kinds and "code:message" strings. create must
 * run first, because it builds both this object and the plugin. initializePurchaseSupport must
 * then succeed, and it records either success or the error code that unSupportedEnvironment reads.
 * Purchasing and the unfinished-transaction lookup both first fetch the product's store info
 * through fetchProductInfo, which in turn calls getItemDataFromStore; consumeProduct goes through
 * getUnfinishTransaction. Each plugin request is logged after it is handed to the plugin, and each
 * callback is logged when it arrives.
 */
package com.zenvanex.cycomi.features.core.purchase

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import jp.co.zenvanex.iabplugin.ConsumeCallback
import jp.co.zenvanex.iabplugin.IABPlugin
import jp.co.zenvanex.iabplugin.InitializeCallback
import jp.co.zenvanex.iabplugin.PurchaseCallback
import jp.co.zenvanex.iabplugin.QueryInventoryCallback
import kotlinx.serialization.json.Json

/**
 * Callers are expected to obtain the shared object through create or getInstance rather than
 * constructing their own, since all work goes through the single IABPlugin.instance.
 */
internal class StorePurchaser {
    // 初期化が正常終了したかどうか
    internal var isInitialized = false
        /**
         * Only a successful first init callback sets this to true; nothing in this class sets it
         * back to false.
         */
        private set
    // 起動時の初期化エラーコード
    internal var initializeErrorCode: Int? = null

    // 初期化コールバックが既に呼ばれたかどうか
    private var isInitialCallbackCalled = false

    // この端末がサポート対象外かどうか
    fun unSupportedEnvironment(): Boolean {
        // Stays false until init reports an error, because initializeErrorCode is null until then;
        // only BILLING_UNAVAILABLE counts as unsupported.
        return initializeErrorCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
    }

    // 内部で保持しているインスタンスを作成する
    companion object {
        /**
         * The property getter would otherwise compile to a JVM method named getInstance, which
         * would clash with the explicit getInstance function below.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: StorePurchaser
            private set

        fun getInstance(): StorePurchaser {
            // Because instance is lateinit, calling this before create throws
            // UninitializedPropertyAccessException.
            return instance
        }

        fun create(activity: Activity): StorePurchaser {
            // Only the first call builds the instance and the plugin; later calls ignore their
            // activity argument and return the existing object.
            if (!::instance.isInitialized) {
                instance = StorePurchaser()
                IABPlugin.create(activity)
            }
            return getInstance()
        }
    }

    // 購入処理の初期化
    fun initializePurchaseSupport(
        publicKey: String,
        onSuccess: () -> Unit,
        onError: (CycomiError, String) -> Unit,
    ) {
        // PublicKeyが空の場合はエラー処理
        if (publicKey.isBlank()) {
            // A blank key, including one made only of whitespace, fails at once without calling
            // the plugin, and isInitialized stays as it was.
            onError(CycomiError.InitializeNotFinished, "PublicKey is empty.")
            return
        }

        // Cleared before each init request so that exactly one of the two callbacks below is
        // passed on for it.
        isInitialCallbackCalled = false
        IABPlugin.instance.init(publicKey, false, object : InitializeCallback {
            override fun onSuccess() {
                ClientLogger.callbackCalled(Target.CUTE, "IABPlugin.instance.init()#onSuccess")

                // The first callback wins. If onError has already run, a later onSuccess is
                // dropped and isInitialized stays false; the same check in onError drops a late
                // error after success.
                if (isInitialCallbackCalled) {
                    return
                }
                isInitialCallbackCalled = true

                isInitialized = true
                onSuccess.invoke()
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                ClientLogger.callbackCalled(
                    Target.CUTE,
                    "IABPlugin.instance.init()#onError",
                    EncodableDictionary().add("errorCode", errorCode).add("errorMessage", errorMessage)
                )

                if (isInitialCallbackCalled) {
                    return
                }
                isInitialCallbackCalled = true
                // Kept so that unSupportedEnvironment can compare it against BILLING_UNAVAILABLE.
                initializeErrorCode = errorCode
                // The plugin's code and text are joined, so errorCode 3 with message "x" reaches
                // the caller as "3:x".
                onError(CycomiError.InitializeNotFinished, "$errorCode:$errorMessage")
            }
        })

        // The real key is replaced by ClientLogger.MASK, so the key value is never written to the
        // log.
        ClientLogger.apiCalled(
            Target.CUTE,
            "IABPlugin.instance.init()",
            EncodableDictionary().add("publicKey", ClientLogger.MASK)
        )
    }

    // 購入アイテムの情報をストアから取得
    fun getItemDataFromStore(
        ids: Array<String>,
        onSuccess:(Array<PaymentSkuInfo>) -> Unit,
        onError: (CycomiError, String) -> Unit
    ) {
        // ストアから商品情報を取得する
        IABPlugin.instance.queryInventory(ids, object : QueryInventoryCallback{
            override fun onSuccess(json: String) {
                // This dictionary is reused by the failure log below, with decodingError added to
                // it.
                val paramDic = EncodableDictionary().add("json", json)
                ClientLogger.callbackCalled(Target.CUTE, "IABPlugin.instance.queryInventory()#onSuccess", paramDic)
                try {
                    // レスポンスをデコードし、購入商品情報を編集して渡す。
                    val items = Json.decodeFromString<ItemInfo>(json).skus?.let {
                        PaymentSkuInfo.fromGoogleSkuInfoList(it)
                    } ?: arrayOf()
                    // A response whose skus field is null becomes an empty array, so the caller
                    // gets onSuccess with zero items rather than an error.
                    onSuccess(items)
                } catch (e: Exception) {
                    ClientLogger.errorOccurred(
                        "Cute商品情報取得コールバック異常（デコード失敗）",
                        "queryInventory callback json decode failed.",
                        paramDic.add("decodingError", e.localizedMessage ?: "")
                    )
                    // Any failure while decoding or converting the items is reported as
                    // GetServiceFailed, with the exception message or an empty string.
                    onError(CycomiError.GetServiceFailed, e.message ?: "")
                }
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                ClientLogger.callbackCalled(
                    Target.CUTE,
                    "IABPlugin.instance.queryInventory()#onError",
                    EncodableDictionary().add("errorCode", errorCode).add("errorMessage", errorMessage)
                )
                onError(CycomiError.GetServiceFailed, "$errorCode:$errorMessage")
            }
        })

        // The array is logged through contentToString, so ids a and b appear as "[a, b]".
        ClientLogger.apiCalled(
            Target.CUTE,
            "IABPlugin.instance.queryInventory()",
            EncodableDictionary().add("ids", ids.contentToString())
        )
    }

    // IDを指定してアイテムを購入
    fun purchaseByProductId(
        productId: String,
        onSuccess: (PurchaseTransaction) -> Unit,
        onCancel: () -> Unit,
        onPend: () -> Unit,
        onError: (CycomiError, String) -> Unit,
    ) {
        // 指定商品の情報を取得し、そのProductInfoを渡して購入を完遂させる。
        fetchProductInfo(productId, { productInfo ->
            IABPlugin.instance.purchaseProduct(productId, "", object : PurchaseCallback {
                // This runs only after fetchProductInfo has found the product, so productInfo is
                // always the looked-up store entry for productId.
                override fun onSuccess(json: String) {
                    val paramDic = EncodableDictionary().add("json", json)
                    ClientLogger.callbackCalled(
                        Target.CUTE,
                        "IABPlugin.instance.purchaseProduct()#onSuccess",
                        paramDic,
                        EncodableDictionary().add("productId", productInfo.productId)
                    )

                    // The purchase JSON is decoded and paired with the product info fetched before
                    // the purchase, producing the PurchaseTransaction handed to the caller.
                    try {
                        val googlePurchase = Json.decodeFromString<GooglePurchase>(json)
                        val purchase = PurchaseTransaction.fromGooglePurchase(googlePurchase, productInfo)
                        onSuccess(purchase)
                    } catch (e: Exception) {
                        ClientLogger.errorOccurred(
                            "Cute購入コールバック異常（デコード失敗）",
                            "purchaseProduct callback transaction decode failed.",
                            paramDic.add("productId", productInfo.productId).add("decodingError", e.localizedMessage ?: "")
                        )
                        // Here a decode failure is reported as RequestServiceFailed, unlike the
                        // lookups, which use GetServiceFailed.
                        onError(CycomiError.RequestServiceFailed, e.message ?: "")
                    }
                }

                override fun onCancel() {
                    ClientLogger.callbackCalled(
                        Target.CUTE,
                        "IABPlugin.instance.purchaseProduct()#onCancel",
                        EncodableDictionary(),
                        EncodableDictionary().add("productId", productInfo.productId)
                    )
                    onCancel.invoke()
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    ClientLogger.callbackCalled(
                        Target.CUTE,
                        "IABPlugin.instance.purchaseProduct()#onError",
                        EncodableDictionary().add("errorCode", errorCode).add("errorMessage", errorMessage),
                        EncodableDictionary().add("productId", productInfo.productId)
                    )
                    // Error codes 5 and 11030002 go to onPend, which receives no arguments, so
                    // their message is only logged. Any other code, for example 7, reaches onError
                    // as "7:" followed by the message.
                    when (errorCode) {
                        // 以下のエラーコードは保留として扱う
                        5, 11030002 -> {
                            onPend()
                        }
                        // それ以外の場合、別途エラーとして処理する
                        else -> {
                            onError(CycomiError.RequestServiceFailed, "$errorCode:$errorMessage")
                        }
                    }
                }
            })

            // This request is issued inside the lookup's success lambda. If the product lookup
            // fails, its error is passed straight to onError and no purchase is started.
            ClientLogger.apiCalled(
                Target.CUTE,
                "IABPlugin.instance.purchaseProduct()",
                EncodableDictionary().add("sku", productId)
            )
        }, onError)
    }

    // 購入時に発生した支払いの消費
    fun consumeProduct(
        productId: String,
        onSuccess: () -> Unit,
        onError: (CycomiError, String) -> Unit
    ) {
        // 最新の未完了トランザクションを取得して指定商品IDのものがあることを確認し、
        // ConsumeItemを実行する。
        getUnfinishTransaction({ transaction ->
            if (transaction != null && transaction.productId == productId) {
                // Consumption goes ahead only when the newest unfinished transaction is for the
                // same productId. A null transaction, which includes the error codes that
                // getUnfinishTransaction maps to null, or a different product falls through to
                // PreConditionFailed.
                IABPlugin.instance.consumeProduct(productId, object : ConsumeCallback {
                    override fun onSuccess(json: String) {
                        ClientLogger.callbackCalled(
                            Target.CUTE,
                            "IABPlugin.instance.consumeProduct()#onSuccess",
                            EncodableDictionary().add("json", json),
                            EncodableDictionary().add("productId", productId)
                        )
                        onSuccess()
                    }

                    override fun onError(errorCode: Int, errorMessage: String) {
                        ClientLogger.callbackCalled(
                            Target.CUTE,
                            "IABPlugin.instance.consumeProduct()#onError",
                            EncodableDictionary().add("errorCode", errorCode)
                                .add("errorMessage", errorMessage),
                            EncodableDictionary().add("productId", productId)
                        )
                        // Consume failures are reported as RequestServiceFailed with
                        // "code:message".
                        onError(CycomiError.RequestServiceFailed, "$errorCode:$errorMessage")
                    }
                })
                ClientLogger.apiCalled(
                    Target.CUTE,
                    "IABPlugin.instance.consumeProduct()",
                    EncodableDictionary().add("sku", productId)
                )
            } else {
                // This same error is used both when there is no pending transaction and when the
                // pending one belongs to another product.
                onError(CycomiError.PreConditionFailed, "productId is not matched.")
            }
        }, {
            // A cancel from the pending-purchase query is turned into an error here, because
            // consumeProduct has no cancel callback of its own.
            onError(CycomiError.RequestServiceFailed, "No unfinish transaction.")
        }, { error, message ->
            onError(error, message)
        })
    }

    // 未完了の課金があれば、そのトランザクション情報を取得する。ない場合はnullを渡す。
    fun getUnfinishTransaction(
        onSuccess: (PurchaseTransaction?) -> Unit,
        onCancel: () -> Unit,
        onError: (CycomiError, String) -> Unit
    ) {
        // The success JSON is decoded as a single GooglePurchase, so at most one unfinished
        // transaction is ever passed to the caller.
        IABPlugin.instance.queryPurchases(object : PurchaseCallback {
            override fun onSuccess(json: String) {
                val paramDic = EncodableDictionary().add("json", json)
                ClientLogger.callbackCalled(
                    Target.CUTE,
                    "IABPlugin.instance.queryPurchases()#onSuccess",
                    paramDic
                )

                // Getting a result takes two round trips: the purchase is decoded first, then its
                // productId is looked up in the store. A lookup failure is passed on unchanged.
                try {
                    // purchaseを取得する。
                    val googlePurchase = Json.decodeFromString<GooglePurchase>(json)

                    // ProductIDを使って商品情報を取得し、そのProductInfoを渡してPurchaseを完遂させる。
                    fetchProductInfo(googlePurchase.productId, { productInfo ->
                        val purchase = PurchaseTransaction.fromGooglePurchase(googlePurchase, productInfo)
                        // The transaction is built from the decoded purchase together with the
                        // looked-up product info, just as purchaseByProductId does.
                        onSuccess(purchase)
                    }, { error, message ->
                        onError(error, message)
                    })
                } catch (e: Exception) {
                    ClientLogger.errorOccurred(
                        "Cute未完了トランザクション取得コールバック異常（デコード失敗）",
                        "queryPurchases callback transaction decode failed.",
                        paramDic.add("decodingError", e.localizedMessage ?: "")
                    )
                    // A malformed purchase JSON is reported as GetServiceFailed with the exception
                    // message.
                    onError(CycomiError.GetServiceFailed, e.message ?: "")
                }
            }

            override fun onCancel() {
                ClientLogger.callbackCalled(Target.CUTE, "IABPlugin.instance.queryPurchases()#onCancel")
                // The cancel is passed on without a value; consumeProduct turns it into an error.
                onCancel.invoke()
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                ClientLogger.callbackCalled(
                    Target.CUTE,
                    "IABPlugin.instance.queryPurchases()#onError",
                    EncodableDictionary().add("errorCode", errorCode)
                        .add("errorMessage", errorMessage)
                )
                // Codes 11030002 and 11030006 mean "no unfinished transaction" and produce
                // onSuccess(null). Note that purchaseByProductId treats 11030002 as pending
                // instead. Every other code becomes GetServiceFailed.
                when (errorCode) {
                    // 以下のエラーコードは未完了トランザクションなしとして扱う
                    11030002, 11030006 -> {
                        onSuccess(null)
                    }
                    else -> {
                        onError(CycomiError.GetServiceFailed, "$errorCode:$errorMessage")
                    }
                }
            }
        })

        ClientLogger.apiCalled(Target.CUTE, "IABPlugin.instance.queryPurchases()")
    }

    /// 指定IDの商品情報を取得する。内部でのみ使う。
    private fun fetchProductInfo(
        productId: String,
        onSuccess: (PaymentSkuInfo) -> Unit,
        onError: (CycomiError, String) -> Unit
    ) {
        // ストアから商品情報を取得する
        getItemDataFromStore(arrayOf(productId), { items ->
            val item = items.firstOrNull { it.productId == productId }
            // Even though only one id was queried, the result is still matched by productId. An
            // empty array, such as one from a response without skus, or an array without a
            // matching entry, gives RequestServiceFailed, while query errors keep their
            // GetServiceFailed kind.
            if (item != null) {
                onSuccess(item)
            } else {
                onError(CycomiError.RequestServiceFailed, "Product is not found.")
            }
        }, { error, message ->
            onError(error, message)
        })
    }

    // デバッグログの有効化を設定する
    //
    // trueなら設定ON、falseなら設定OFF
    fun useLibraryDebugLog(isUse: Boolean) {
        // The flag is only passed on to the plugin; this class keeps no state for it.
        IABPlugin.instance.useDebugLog(isUse)
    }
}
