/*
 * Bridges the Play Billing client to a Unity host: it connects the client, loads product details,
 * launches purchases and consumes or acknowledges owned items. Each outcome goes either to
 * UnitySendMessage on the "IABManager" object or to the callback stored for that operation, as the
 * useSendMessage flag from init decides. create must run before init, and queryInventory must
 * finish before purchaseProduct. Inventory loading chains one-time details, then subscription
 * details, then owned purchases. The purchasesResult set, the products list and the stored
 * callbacks are shared between Play callbacks and IO coroutines.
 */
package jp.co.zenvanex.iabplugin

import android.app.Activity
import android.content.ContentValues.TAG
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import java.lang.reflect.Field

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

/**
 * IABPlugin is a class responsible for handling in-app billing operations.
 * It provides methods for initializing the billing client, querying inventory,
 * launching purchase flows, and handling purchases.
 */
class IABPlugin private constructor() : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Owned purchases from the latest query, kept in insertion order. The set is cleared at the
     * start of each queryPurchasesAsync and refilled on an IO coroutine. getPurchasedProductForSku
     * searches it, and a successful consume or acknowledge removes entries from it.
     */
    private val purchasesResult = linkedSetOf<Purchase>()
    /**
     * Each callback is replaced on every new call, so only the latest caller of init,
     * queryInventory, queryPurchases or purchaseProduct, or consumeProduct hears the result. None
     * of them is invoked while useSendMessage is true.
     */
    private var initializeCallback: InitializeCallback? = null
    private var queryInventoryCallback: QueryInventoryCallback? = null
    private var purchaseCallback: PurchaseCallback? = null
    private var consumeCallback: ConsumeCallback? = null
    /**
     * Public so a host can swap in its own logger; every log line in this class except the one in
     * instance() goes through it.
     */
    var pluginLogger: IABPluginLogger = IABPluginLogger()
    /**
     * Set once any product-details response arrives, even a failed one; purchaseProduct will not
     * start a flow until it is true.
     */
    private var hasQueriedInventory = false
    /**
     * One-time product details from the first query, with subscription details appended by the
     * second. purchaseProduct searches this list and handleSkuDetails serializes it.
     */
    private var products: List<ProductDetails> = emptyList()
    /**
     * Created by init. Entry points that can run earlier check isInitialized. purchaseProduct
     * relies instead on hasQueriedInventory, which only a client response can set.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Activity given to create; getActivity prefers it over the reflective UnityPlayer lookup.
     */
    private var appActivity: Activity? = null
    /**
     * Time of the last onPurchasesUpdated call that was let through. It starts at 0, so the first
     * call always passes isTimeElapsed.
     */
    private var beginTime: Long = 0
    /**
     * Chooses the reporting channel for every result: true sends through UnitySendMessage, false
     * calls the stored callbacks.
     */
    private var useSendMessage = false
    /**
     * Backing field for the instance() member, independent of the companion's instance.
     */
    private var cachedInstance: IABPlugin? = null
    /**
     * Filled by the init block through reflection; both stay null when the UnityPlayer class or
     * its currentActivity field cannot be found.
     */
    private var unityPlayerClass: Class<*>? = null
    private var unityPlayerActivityField: Field? = null

    /**
     * Plugin-specific codes passed to onError in the same slot as Play BillingResponseCode values,
     * for failures that Play itself does not report.
     */
    private val CAN_NOT_CONSUME_WITHOUT_PURCHASED = 11030001
    private val PENDING_PURCHASE_RECEIVED = 11030002
    private val NO_OFFER_TOKEN = 11020003
    private val SIGNATURE_IS_NOT_VALID = 11040004
    private val PRODUCT_LIST_EMPTY = 11020005
    private val NO_PURCHASED_ITEM = 11030006

    companion object {
        /**
         * Renames the JVM getter to instanceValue, since a getter named getInstance would clash
         * with the getInstance function below.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: IABPlugin
            private set

        /**
         * Throws UninitializedPropertyAccessException if create has not run yet.
         */
        fun getInstance(): IABPlugin {
            return instance
        }

        fun create(activity: Activity) {
            // Only the first call creates the object and stores its Activity. Later calls return
            // at once, so any new Activity passed here is ignored.
            if (::instance.isInitialized) {
                return
            }

            instance = IABPlugin()

            getInstance().appActivity = activity
        }
    }

    /**
     * init stores the callback and public key, then creates the BillingClient and connects it.
     */
    fun init(publicKey: String, useSendMessage: Boolean, callback: InitializeCallback) {
        // Stores the channel and callback before connecting, because onBillingSetupFinished reads
        // both. The public key is set here so that isSignatureValid can check purchases later.
        this.useSendMessage = useSendMessage
        initializeCallback = callback
        Security.BASE_64_ENCODED_PUBLIC_KEY = publicKey
        pluginLogger.debug("BillingRepositoryForUnity", "start instantiateAndConnectToPlayBillingService")
        instantiateAndConnectToPlayBillingService()
    }

    /**
     * Looks up UnityPlayer.currentActivity reflectively at construction, so the class still
     * constructs when Unity is absent. Failures are only logged and leave both fields null.
     */
    init {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayerActivityField = unityPlayerClass?.getField("currentActivity")
        } catch (e: ClassNotFoundException) {
            pluginLogger.infomation("BillingRepositoryForUnity", "could not find UnityPlayer class: " + e.message)
        } catch (e: NoSuchFieldException) {
            pluginLogger.infomation("BillingRepositoryForUnity", "No such field : " + e.message)
        }
    }

    /**
     * Gets an instance of this plugin, creating the instance if needed.
     *
     * @return the plugin object
     */
    fun instance(): IABPlugin {
        // Creates a separate object on first call, caches it in this instance's field and logs
        // through android.util.Log; it does not touch the companion's instance.
        if (cachedInstance == null) {
            cachedInstance = IABPlugin()
            Log.i(TAG, "instance created")
        }
        return cachedInstance as IABPlugin
    }

    /**
     * Get hold of the active/current Unity Activity.
     * @return Activity - the current Unity Activity
     */
    private fun getActivity(): Activity? {
        try {
            // An Activity from create wins. Otherwise the static currentActivity field is read,
            // passing null as the receiver because the field is static.
            appActivity?.let { return it }
            val activity = unityPlayerActivityField?.get(null)
            val currentActivity = if (activity is Activity) activity else null
            if (currentActivity == null) {
                pluginLogger.error("BillingRepositoryForUnity", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation")
            }
            return currentActivity
        } catch (e: Exception) {
            pluginLogger.error("BillingRepositoryForUnity", "error getting currentActivity: " + e.message)
            return null
        }
    }

    private fun instantiateAndConnectToPlayBillingService() {
        // Throws NullPointerException through !! if neither create nor UnityPlayer supplied an
        // Activity; only the application context goes to the builder. Pending purchases are
        // enabled for one-time products and prepaid plans, so PENDING states can reach
        // handlePurchases. Because this object is the listener, purchase results come back through
        // onPurchasesUpdated.
        playStoreBillingClient = BillingClient.newBuilder(getActivity()!!.applicationContext)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
            .enableAutoServiceReconnection()
            .setListener(this)
            .build()

        // The outcome arrives in onBillingSetupFinished or onBillingServiceDisconnected.
        playStoreBillingClient.startConnection(this)
    }

    /**
     * Starts a connection only when the client is not ready. The returned Boolean tells whether
     * one was started; the callers in this class ignore it.
     */
    private fun connectToPlayBillingService(): Boolean {
        pluginLogger.debug("BillingRepositoryForUnity", "connectToPlayBillingService")
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Called when the connection to Google Play has been set up.
     * This is an override function of BillingClientStateListener
     * @param billingResult indicates the result of the setup.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        pluginLogger.debug("BillingRepositoryForUnity", "onBillingSetupFinished: $debugMessage")
        // OK reports support. BILLING_UNAVAILABLE and every other code report failure, formatted
        // as "[code]message" on the Unity channel and passed as separate code and message to the
        // callback.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> handleBillingSetupSuccess()
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> handleBillingUnavailable(debugMessage)
            else -> handleBillingError(responseCode, debugMessage)
        }
    }

    /**
     * Handle the successful setup of the billing service.
     */
    private fun handleBillingSetupSuccess() {
        pluginLogger.debug("BillingRepositoryForUnity", "onBillingSetupFinished successfully")
        if (useSendMessage) {
            UnitySendMessage("BillingSupported", "")
        } else {
            initializeCallback?.onSuccess()
        }
    }

    /**
     * Handle the case when billing is unavailable.
     * @param debugMessage indicates the debug message from billingResult.
     */
    private fun handleBillingUnavailable(debugMessage: String) {
        pluginLogger.debug("BillingRepositoryForUnity", debugMessage)
        if (useSendMessage) {
            UnitySendMessage("BillingNotSupported", "[${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE}]$debugMessage")
        } else {
            initializeCallback?.onError(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, debugMessage)
        }
    }

    /**
     * Handle other billing errors.
     * @param responseCode indicates the response code from billingResult.
     * @param debugMessage indicates the debug message from billingResult.
     */
    private fun handleBillingError(responseCode: Int, debugMessage: String) {
        pluginLogger.debug("BillingRepositoryForUnity", debugMessage)
        if (useSendMessage) {
            UnitySendMessage("BillingNotSupported", "[${responseCode}]$debugMessage")
        } else {
            initializeCallback?.onError(responseCode, debugMessage)
        }
    }

    /**
     * UnitySendMessage will send the given message to Unity.
     * @param method indicates the method name to invoke.
     * @param parameter indicates the arguments to pass into the given method.
     */
    private fun UnitySendMessage(method: String, parameter: String?) {
        // A null parameter becomes an empty string, because the Unity method takes three strings.
        var parameterString = ""
        if (parameter != null) {
            parameterString = parameter
        }
        try {
            // The class is looked up again on every call. UnitySendMessage is a static method of
            // UnityPlayer, so the receiver given to invoke is not used. Any failure, including a
            // missing Unity runtime, is only logged, and the result then goes undelivered.
            val clazz = Class.forName("com.unity3d.player.UnityPlayer")
            val unitySendMessageMethod = clazz.getMethod("UnitySendMessage", String::class.java, String::class.java, String::class.java)
            unitySendMessageMethod.invoke(unityPlayerClass, "IABManager", method, parameterString)
        } catch (e: Exception) {
            pluginLogger.infomation("BillingRepositoryForUnity", "Could not find UnitySendMessage method. " + e.message)
        }
    }

    /**
     * onBillingServiceDisconnected will attempt to reestablish a connection for the billing client.
     * This is an override function of BillingClientStateListener
     */
    override fun onBillingServiceDisconnected() {
        // Each disconnect schedules one delayed reconnect attempt instead of retrying at once.
        pluginLogger.debug("BillingRepositoryForUnity", "onBillingServiceDisconnected")
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * Implement retry policy for billing connection
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Delay for the next reconnect attempt. It starts at one second and doubles after each
     * scheduled attempt, up to 15 minutes (900000 ms).
     */
    private var reconnectMilliseconds = 1000L
    /**
     * Posts startConnection on the main looper after the current delay, then doubles the delay.
     * The delay is read before doubling, so successive attempts wait 1000, 2000, 4000 … 512000 ms.
     * After that, min(1024000, 900000) gives 900000 ms for every later attempt.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        pluginLogger.debug("BillingRepositoryForUnity", "retryBillingServiceConnectionWithExponentialBackoff, reconnectTime:$reconnectMilliseconds")
        handler.postDelayed(
            { playStoreBillingClient.startConnection(this) },
            reconnectMilliseconds
        )
        reconnectMilliseconds = min(reconnectMilliseconds * 2, 15L * 60L * 1000L)
    }

    /**
     * queryInventory will fetch details on all SKUs passed and notify of the result.
     * @param skus is the array of SKUs to check
     */
    fun queryInventory(skus: Array<String>, callback: QueryInventoryCallback) {
        // Stores the callback before querying, so every inventory outcome reaches it, including an
        // empty SKU list.
        queryInventoryCallback = callback
        pluginLogger.infomation("BillingRepositoryForUnity", "queryInventory:" + skus.joinToString())
        querySkuDetailsAsync(skus.toList())
    }

    /**
     * querySkuDetailsAsync will attempt to fetch the details for the given SKUs.
     * Once the async process is complete, it either notifies of a failure or a success depending on what occurred
     * @param skuList is the list of SKUs that we will fetch details for
     */
    private fun querySkuDetailsAsync(skuList: List<String>) {
        // Before init this returns after a warning, and the callback is not called.
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn("BillingRepositoryForUnity", "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        pluginLogger.debug("BillingRepositoryForUnity", "querySkuDetailsAsync skuList[" + skuList.joinToString() + "]")

        // An empty SKU array gives an empty product list. That case is reported as
        // PRODUCT_LIST_EMPTY rather than sent to Play.
        val productList = buildProductList(skuList, BillingClient.ProductType.INAPP)
        if (productList.isEmpty()) {
            handleProductListEmptyError()
            return
        }

        // Only the fetched details are passed on; IDs Play could not resolve appear only as the
        // unfetched count in the log line.
        queryProductDetailsAsync(productList) { billingResult, skuDetailsResult ->
            pluginLogger.debug(
                "BillingRepositoryForUnity",
                "queryProductDetailsAsync details size:${skuDetailsResult.productDetailsList.size} unfetched size:${skuDetailsResult.unfetchedProductList.size}"
            )
            val skuDetailsList: List<ProductDetails> =
                skuDetailsResult.productDetailsList
            handleSkuDetailsResponse(billingResult, skuDetailsList, skuList)
        }
    }

    private fun queryProductDetailsAsync(
        productList: List<QueryProductDetailsParams.Product>,
        callback: (BillingResult, QueryProductDetailsResult) -> Unit
    ) {
        // Builds the query from the product list and forwards both results to the callback
        // unchanged.
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        playStoreBillingClient.queryProductDetailsAsync(
            params
        ) { billingResult: BillingResult, skuDetailsResult: QueryProductDetailsResult ->
            callback(
                billingResult,
                skuDetailsResult
            )
        }
    }


    /**
     * Result of the first step. The one-time details replace products even when the response
     * failed, which also clears details from any earlier queryInventory. hasQueriedInventory is
     * set regardless, so a later purchaseProduct passes its guard even after a failed query.
     */
    private fun handleSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<ProductDetails>, skuList: List<String>) {
        pluginLogger.debug("BillingRepositoryForUnity", "querySkuDetailsAsync SkuType.INAPP billingResult:" + billingResult.responseCode + ". skuDetailsList:" + skuDetailsList)
        hasQueriedInventory = true
        products = skuDetailsList

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            querySubscriptionDetailsIfSupported(skuList)
        } else {
            handleQuerySkuDetailsError(billingResult)
        }
    }

    /**
     * The same IDs are asked for again as subscriptions. If subscriptions are unsupported, that
     * step is skipped and owned purchases are queried directly, leaving products with one-time
     * details only.
     */
    private fun querySubscriptionDetailsIfSupported(skuList: List<String>) {
        if (isSubscriptionSupported()) {
            val productList = buildProductList(skuList, BillingClient.ProductType.SUBS)

            queryProductDetailsAsync(productList) { billingResult, skuDetailsResult ->
                pluginLogger.debug(
                    "BillingRepositoryForUnity",
                    "queryProductDetailsAsync details size:${skuDetailsResult.productDetailsList.size} unfetched size:${skuDetailsResult.unfetchedProductList.size}"
                )
                val skuDetailsList: List<ProductDetails> =
                    skuDetailsResult.productDetailsList
                handleSubscriptionDetailsResponse(billingResult, skuDetailsList)
            }
        } else {
            queryPurchasesAsync(true)
        }
    }

    private fun handleQuerySkuDetailsError(billingResult: BillingResult) {
        pluginLogger.debug("BillingRepositoryForUnity", "querySkuDetailsAsync for BillingClient.失敗")
        handleSkuDetailError(billingResult)
    }

    private fun buildProductList(skuList: List<String>, productType: String): List<QueryProductDetailsParams.Product> {
        // Builds one Product per ID, all of the given type, so across the two steps each ID is
        // looked up once as INAPP and once as SUBS.
        return skuList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build()
        }.toList()
    }

    private fun handleSubscriptionDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) {
        // Second step: subscription details are appended to products, then owned purchases are
        // queried with fromQuerySkuDetail true, so the result is reported as inventory. A failure
        // here reports QueryInventoryFailed even though the one-time details are already stored.
        pluginLogger.debug("BillingRepositoryForUnity", "querySkuDetailsAsync SkuType.SUBS billingResult:" + billingResult.responseCode + ", productDetailsList:" + productDetailsList)
        hasQueriedInventory = true
        products = products + productDetailsList

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchasesAsync(true)
        } else {
            handleSkuDetailError(billingResult)
        }
    }

    private fun handleSkuDetailError(billingResult: BillingResult) {
        // Unity gets the text "[code]message"; the callback gets code and message separately.
        if (useSendMessage) {
            UnitySendMessage("QueryInventoryFailed", "[${billingResult.responseCode}]${billingResult.debugMessage}")
        } else {
            queryInventoryCallback?.onError(billingResult.responseCode, billingResult.debugMessage)
        }
        pluginLogger.error("BillingRepositoryForUnity", billingResult.debugMessage)
    }

    private fun handleProductListEmptyError() {
        if (useSendMessage) {
            UnitySendMessage("QueryInventoryFailed", "product list is empty.")
        } else {
            queryInventoryCallback?.onError(PRODUCT_LIST_EMPTY, "product list is empty.")
        }
    }

    /**
     * queryPurchasesAsync will check if we have already purchased or
     * if there are any pending purchases of the items we want
     * notify of the result based off of the details fetched.
     */
    private fun queryPurchasesAsync(fromQuerySkuDetail: Boolean, processPurchase: Boolean = true, consumePurchase: () -> Unit = {}) {
        // fromQuerySkuDetail picks the report: inventory JSON when true, the purchase result when
        // false. With processPurchase false the purchases are only refreshed, and consumePurchase
        // runs afterwards on the IO coroutine. That is how consumeProduct works on current data.
        pluginLogger.debug("BillingRepositoryForUnity", "queryPurchasesAsync called")

        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn("BillingRepositoryForUnity", "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // Cleared on the calling thread before the coroutine refills it, so
        // getPurchasedProductForSku finds nothing while the query is running.
        purchasesResult.clear()
        // A fresh scope is made for each call and not stored anywhere. The two suspending queries
        // inside run one after the other.
        CoroutineScope(Job() + Dispatchers.IO)
            .launch {
                val purchasesResultList = billingClientQueryPurchasesAsync(BillingClient.ProductType.INAPP)
                purchasesResult.addAll(purchasesResultList)
                // Built from the one-time purchases only, before subscriptions are added, so
                // handlePurchases can prefer a one-time purchase as the last purchase. Each
                // purchase is keyed by its first product ID.
                val inappPurchaseSkus = purchasesResultList.map { it.products.first() }.toSet()
                // Runs on the IO thread. On a disconnect it restarts the connection and returns
                // false, so only one-time purchases are reported that time.
                if (isSubscriptionSupported()) {
                    pluginLogger.debug("BillingRepositoryForUnity", "isSubscriptionSupported true")
                    val subsResult = billingClientQueryPurchasesAsync(BillingClient.ProductType.SUBS)
                    purchasesResult.addAll(subsResult)
                }
                if (processPurchase) {
                    // Passes the shared field itself into processPurchases, which launches a
                    // second coroutine to build the report.
                    processPurchases(purchasesResult, fromQuerySkuDetail, inappPurchaseSkus)
                } else {
                    pluginLogger.debug("BillingRepositoryForUnity", "withConsume() called")
                    consumePurchase.invoke()
                }
            }
    }

    private suspend fun billingClientQueryPurchasesAsync(type: String): List<Purchase> {
        // Turns the callback-style query into a suspending call that resumes with the purchase
        // list; the BillingResult is not checked.
        return suspendCancellableCoroutine { continuation ->
            val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
            playStoreBillingClient.queryPurchasesAsync(params) { _, purchases ->
                pluginLogger.debug("BillingRepositoryForUnity", "queryPurchasesAsync $type purchaseList.size: ${purchases.size}")
                // The lambda is the onCancellation handler of resume, used if the coroutine was
                // already cancelled; it cancels the continuation and logs.
                continuation.resume(purchases) { throwable ->
                    continuation.cancel(throwable)
                    pluginLogger.error("BillingRepositoryForUnity", "Coroutine was cancelled")
                }
            }
        }
    }

    fun queryPurchases(callback: PurchaseCallback) {
        // Reports owned purchases through the purchase channel rather than as inventory: the last
        // purchased item, else a pending one, else NO_PURCHASED_ITEM.
        purchaseCallback = callback
        queryPurchasesAsync(false)
    }

    /**
     * Purchases the given product by launching the billing flow.
     * @param sku indicates the product ID for the product we want to purchase.
     */
    fun purchaseProduct(sku: String, developerPayload: String, callback: PurchaseCallback) {
        // The callback is stored before the guard, so the later onPurchasesUpdated reaches this
        // caller. Without a prior inventory query the method returns after warnings, and the
        // callback is not called.
        purchaseCallback = callback

        if (!hasQueriedInventory) {
            pluginLogger.warn("BillingRepositoryForUnity", IABConstants.NOT_QUERY_INVENTORY_ERROR)
            pluginLogger.warn("BillingRepositoryForUnity", "CANNOT fetch sku type due to inventory not being queried.")
            return
        }

        // Already owning the SKU only produces a log line and the flow still launches. An
        // ITEM_ALREADY_OWNED answer is then handled in onPurchasesUpdated by re-querying
        // purchases.
        if (getPurchasedProductForSku(sku) != null) {
            pluginLogger.infomation("BillingRepositoryForUnity", "Attempting to purchase an item that has already been purchased. That is probably not a good idea: $sku")
        }

        // Matched case-insensitively, so "Gem" finds a product whose ID is "gem". When one ID
        // exists as both INAPP and SUBS, the one-time entry wins because it comes first in
        // products.
        val productDetails = products.firstOrNull { it.productId.equals(sku, ignoreCase = true) }

        if (productDetails != null) {
            // For one-time products, the purchase option ID of the first offer without an offerId
            // is passed on, and getOfferToken matches it back to a token. Subscriptions pass null
            // and get their token by offer order.
            val offerId = when (productDetails.productType) {
                BillingClient.ProductType.INAPP -> productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull { it.offerId == null }?.purchaseOptionId
                else -> null
            }
            // Throws NullPointerException through !! when no Activity is available.
            launchBillingFlow(getActivity()!!, productDetails, offerId, developerPayload)
        } else {
            pluginLogger.warn("BillingRepositoryForUnity", "CANNOT fetch sku type due to inventory returned no valid skus.")
        }
    }

    /**
     * onPurchasesUpdated triggers whenever a purchase is made or if a connection has been broken.
     * This is an override function of PurchasesUpdatedListener
     * @param billingResult indicates the result from a given purchase.
     * @param purchases is the returned purchase (if any).
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        pluginLogger.debug("BillingRepositoryForUnity", "onPurchasesUpdated called:responseCode:" + billingResult.responseCode)
        val endTime = System.currentTimeMillis()
        pluginLogger.debug("BillingRepositoryForUnity", "onPurchasesUpdated endTime - beginTime:" + (endTime - beginTime))
        // Drops a call that arrives within 100 ms of the last accepted one. For example, if a call
        // was accepted at 5000 ms, a call at 5050 is dropped and beginTime stays 5000; a call at
        // 5120 passes and becomes the new beginTime.
        if (!isTimeElapsed(endTime)) return

        val responseCode = billingResult.responseCode
        // OK processes the delivered purchases. ITEM_ALREADY_OWNED re-queries owned purchases so
        // the owned item can be reported as the purchase result. SERVICE_DISCONNECTED only
        // reconnects and reports nothing to the caller.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> handlePurchaseSuccess(purchases)
            BillingClient.BillingResponseCode.USER_CANCELED -> handleUserCanceled()
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> handleItemAlreadyOwned(billingResult.debugMessage)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService() // Trying to connect again.
            else -> handlePurchaseFailed(billingResult)
        }
    }

    private fun isTimeElapsed(endTime: Long): Boolean {
        // Uses a strict greater-than, so exactly 100 ms still counts as too soon. Only an accepted
        // call moves beginTime.
        if (endTime - beginTime > 100L) {
            beginTime = endTime
            return true
        }
        return false
    }

    private fun handlePurchaseSuccess(purchases: MutableList<Purchase>?) {
        // An OK with a null list does nothing. The delivered purchases are processed without the
        // one-time filter, so the last valid purchased item in list order becomes the result.
        purchases?.let { processPurchases(it.toSet(), false) }
    }

    private fun handleUserCanceled() {
        if (useSendMessage) {
            UnitySendMessage("PurchaseCancelled", null)
        } else {
            purchaseCallback?.onCancel()
        }
    }

    private fun handleItemAlreadyOwned(debugMessage: String) {
        pluginLogger.debug("BillingRepositoryForUnity", debugMessage)
        // Refreshes purchases and reports them through the purchase channel, so the owned item can
        // come back as PurchaseSucceeded with its data.
        queryPurchasesAsync(false)
    }

    private fun handlePurchaseFailed(billingResult: BillingResult) {
        pluginLogger.infomation("BillingRepositoryForUnity", "handlePurchaseFailed:" + billingResult.debugMessage)
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", "[" + billingResult.responseCode + "]" + billingResult.debugMessage)
        } else {
            purchaseCallback?.onError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    /**
     * Runs on its own IO coroutine. Purchases are examined only when the set is non-empty; the
     * result then goes to the inventory report if fromQuerySkuDetail is true, otherwise to the
     * purchase report. An empty set therefore gives an inventory without "purchases", or a
     * NO_PURCHASED_ITEM error.
     */
    private fun processPurchases(purchasesResult: Set<Purchase>, fromQuerySkuDetail: Boolean, inappPurchaseSkus: Set<String> = emptySet()) = CoroutineScope(Job() + Dispatchers.IO).launch {
        pluginLogger.debug("BillingRepositoryForUnity", "processPurchases called")
        pluginLogger.debug("BillingRepositoryForUnity", "processPurchases purchasesResult $purchasesResult")
        val skuDetailPurchasedJsonArray = JSONArray()
        var lastPurchasedJsonObject = JSONObject()
        var lastPendingPurchase: Purchase? = null

        if (purchasesResult.isNotEmpty()) {
            val result = handlePurchases(purchasesResult, skuDetailPurchasedJsonArray, inappPurchaseSkus)
            lastPurchasedJsonObject = result.first
            lastPendingPurchase = result.second
        }

        if (fromQuerySkuDetail) {
            handleSkuDetails(skuDetailPurchasedJsonArray)
        } else {
            handlePurchasesCallback(lastPurchasedJsonObject, lastPendingPurchase)
        }
    }

    private fun handlePurchasesCallback(
        lastPurchasedJsonObject: JSONObject,
        lastPendingPurchase: Purchase?
    ) {
        pluginLogger.debug("BillingRepositoryForUnity", "purchaseCallback: $purchaseCallback")
        // Priority order: purchased item data first, then a pending purchase, then the no-item
        // error. A purchase whose signature failed leaves an empty object, so it does not count as
        // purchased here.
        when {
            lastPurchasedJsonObject.length() > 0 -> handlePurchaseSucceeded(lastPurchasedJsonObject)
            lastPendingPurchase != null -> handlePendingPurchase(lastPendingPurchase)
            else -> handleNoPurchasedItem()
        }
    }

    private fun handlePurchaseSucceeded(lastPurchasedJsonObject: JSONObject) {
        if (useSendMessage) {
            UnitySendMessage("PurchaseSucceeded", lastPurchasedJsonObject.toString())
        } else {
            purchaseCallback?.onSuccess(lastPurchasedJsonObject.toString())
        }
    }

    private fun handlePendingPurchase(lastPendingPurchase: Purchase) {
        // Names only the first product of the pending purchase. Unity receives it as
        // PurchaseFailed; the callback receives PENDING_PURCHASE_RECEIVED.
        val message = "Received a pending purchase of SKU:" + lastPendingPurchase.products.first()
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", message)
        } else {
            purchaseCallback?.onError(PENDING_PURCHASE_RECEIVED, message)
        }
    }

    private fun handleNoPurchasedItem() {
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", "There is no purchased item")
        } else {
            purchaseCallback?.onError(NO_PURCHASED_ITEM, "There is no purchased item")
        }
    }

    private fun handleSkuDetails(skuDetailPurchasedJsonArray: JSONArray) {
        val productArray = JSONObject()
        // The "purchases" key is added only when at least one purchase passed the signature check,
        // so consumers must handle its absence. "skus" is always present, possibly as an empty
        // array.
        if (skuDetailPurchasedJsonArray.length() > 0) {
            productArray.put("purchases", skuDetailPurchasedJsonArray)
        }

        val skusJsonArray = JSONArray()
        // Any type other than a subscription is serialized as a one-time product.
        for (skuDetail in products) {
            pluginLogger.infomation("BillingRepositoryForUnity", "商品詳細：$skuDetail")
            skusJsonArray.put(
                when (skuDetail.productType) {
                    BillingClient.ProductType.SUBS -> createSubscriptionOfferDetails(skuDetail)
                    else -> createOneTimePurchaseOfferDetails(skuDetail)
                }
            )
        }
        productArray.put("skus", skusJsonArray)

        // The result looks like
        // {"purchases":[...],"skus":[{"productId":"gem","type":"inapp",...}]} and is sent as a
        // string on either channel.
        if (useSendMessage) {
            UnitySendMessage("QueryInventorySucceeded", productArray.toString())
        } else {
            queryInventoryCallback?.onSuccess(productArray.toString())
        }
    }

    private fun createSubscriptionOfferDetails(productDetails: ProductDetails): JSONObject {
        // Prices come from the first pricing phase of the base plan, which is the offer with no
        // offerId. When either is missing, put receives null and org.json drops that key, so price
        // fields may be absent.
        val subscriptionOfferDetailsList = productDetails.subscriptionOfferDetails
        val basePlanOfferDetails = subscriptionOfferDetailsList?.firstOrNull { it.offerId == null }
        val pricingPhase = basePlanOfferDetails?.pricingPhases?.pricingPhaseList?.firstOrNull()

        return JSONObject().apply {
            put("productId", productDetails.productId)
            put("type", productDetails.productType)
            put("price", pricingPhase?.formattedPrice)
            put("price_currency_code", pricingPhase?.priceCurrencyCode)
            put("title", productDetails.title)
            put("price_amount_micros", pricingPhase?.priceAmountMicros)
            put("description", productDetails.description)
        }
    }

    private fun createOneTimePurchaseOfferDetails(productDetails: ProductDetails): JSONObject {
        // Uses the first one-time offer without an offerId. Since that offer's offerId is null,
        // the "offerId" field carries its purchaseOptionId, the same value purchaseProduct later
        // resolves to a token.
        val oneTimePurchaseOfferDetailsList = productDetails.oneTimePurchaseOfferDetailsList
        val basePlanOfferDetails = oneTimePurchaseOfferDetailsList?.firstOrNull { it.offerId == null }

        return JSONObject().apply {
            put("productId", productDetails.productId)
            put("type", productDetails.productType)
            put("price", basePlanOfferDetails?.formattedPrice)
            put("price_currency_code", basePlanOfferDetails?.priceCurrencyCode)
            put("title", productDetails.title)
            put("price_amount_micros", basePlanOfferDetails?.priceAmountMicros)
            put(
                "offerId",
                basePlanOfferDetails?.offerId ?: basePlanOfferDetails?.purchaseOptionId
            )
            put("description", productDetails.description)
        }
    }

    private fun handlePurchases(
        purchasesResult: Set<Purchase>,
        skuDetailPurchasedJsonArray: JSONArray,
        inappPurchaseSkus: Set<String>
    ): Pair<JSONObject, Purchase?> {
        // Walks purchases in set order. Each valid PURCHASED item is appended to the JSON array
        // and may become the last purchase; each PENDING one replaces the last pending purchase;
        // other states are ignored.
        var lastPurchasedJsonObject = JSONObject()
        var lastPendingPurchase: Purchase? = null

        purchasesResult.forEach { purchase ->
            pluginLogger.debug("BillingRepositoryForUnity", "processPurchases obfuscatedAccountId ${purchase.accountIdentifiers?.obfuscatedAccountId} obfuscatedProfileId ${purchase.accountIdentifiers?.obfuscatedProfileId}")
            pluginLogger.debug("BillingRepositoryForUnity", "processPurchases purchaseState ${purchase.purchaseState}. SKU:" + purchase.products.first())
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    val purchasedJsonObject = handlePurchasedState(purchase, skuDetailPurchasedJsonArray)
                    // When in-app purchases exist, only those count as the last purchase
                    if (inappPurchaseSkus.isEmpty() || inappPurchaseSkus.contains(purchase.products.first())) {
                        lastPurchasedJsonObject = purchasedJsonObject
                    }
                }

                Purchase.PurchaseState.PENDING -> {
                    lastPendingPurchase = handlePendingState(purchase)
                }
            }
        }

        return Pair(lastPurchasedJsonObject, lastPendingPurchase)
    }

    private fun handlePendingState(purchase: Purchase): Purchase {
        // Records the purchase in the shared set so that consumeProduct can find it;
        // consumeProduct still rejects it later because its state is not PURCHASED.
        purchasesResult.add(purchase)
        pluginLogger.debug("BillingRepositoryForUnity", "Received a pending purchase of SKU: " + purchase.products.first())
        return purchase
    }

    private fun handlePurchasedState(purchase: Purchase, skuDetailPurchasedJsonArray: JSONArray): JSONObject {
        // An invalid signature is reported at once as PurchaseFailed or SIGNATURE_IS_NOT_VALID,
        // even during an inventory query. The purchase returns an empty object and is neither
        // recorded nor added to the array.
        if (!isSignatureValid(purchase)) {
            if (useSendMessage) {
                UnitySendMessage("PurchaseFailed", "Signature is not Valid.")
            } else {
                purchaseCallback?.onError(SIGNATURE_IS_NOT_VALID, "Signature is not Valid.")
            }
            return JSONObject()
        }

        purchasesResult.add(purchase)

        /*
         * The purchase data is passed on together with its original JSON and signature.
         */
        val jsonObject = JSONObject(purchase.originalJson)
        // For example, originalJson {"productId":"gem",...} becomes that same object plus an
        // "originalJson" field holding the exact text and a "signature" field.
        jsonObject.put("originalJson", purchase.originalJson)
        jsonObject.put("signature", purchase.signature)
        skuDetailPurchasedJsonArray.put(jsonObject)
        return jsonObject
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Verifies with the key stored by init, so init must run before any purchase is processed.
        val base64EncodedPublicKey = Security.BASE_64_ENCODED_PUBLIC_KEY
        val originalJson = purchase.originalJson
        val signature = purchase.signature
        return Security.verifyPurchase(base64EncodedPublicKey, originalJson, signature)
    }

    /**
     * isSubscriptionSupported will check if the current device supports subscriptions.
     */
    private fun isSubscriptionSupported(): Boolean {
        // Asked on every inventory and purchase query rather than cached.
        val result = playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> return true
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService() // Trying to connect again.
                return false
            }
            else -> {
                pluginLogger.warn("BillingRepositoryForUnity", "isSubscriptionSupported() error: ${result.debugMessage}")
                return false
            }
        }
    }

    /**
     * launchBillingFlow will start the purchase flow for the given product.
     * @param productDetails is the product details for the given SKU.
     */
    private fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, offerId: String?, developerPayload: String) {
        pluginLogger.infomation("BillingRepositoryForUnity", "productDetails,productId：${productDetails.productId}")

        val offerToken = getOfferToken(productDetails, offerId)
        if (offerToken == null) {
            handleNoOfferToken()
            return
        }

        val productDetailsParamsList = buildProductDetailsParamsList(productDetails, offerToken)
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(developerPayload)
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        playStoreBillingClient.launchBillingFlow(activity, billingFlowParams)
    }

    private fun getOfferToken(productDetails: ProductDetails, offerId: String?): String? {
        // For one-time products, a null or empty offerId gives no token. Otherwise an offer whose
        // offerId equals it wins, then the base offer whose purchaseOptionId equals it.
        // purchaseProduct passes a purchase option ID, which the first search misses and the
        // second finds.
        val hasOfferId = !offerId.isNullOrEmpty()

        return if (productDetails.productType == BillingClient.ProductType.INAPP) {
            if (hasOfferId) {
                productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull { it.offerId == offerId }?.offerToken
                    ?: productDetails.oneTimePurchaseOfferDetailsList?.firstOrNull {
                        it.offerId == null && it.purchaseOptionId == offerId
                    }?.offerToken
            } else {
                null
            }
        } else {
            // For subscriptions, the first offer with an offerId is preferred over the base plan,
            // whose offerId is null. With no offers at all the token is null.
            productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId != null }?.offerToken
                ?: productDetails.subscriptionOfferDetails?.firstOrNull { it.offerId == null }?.offerToken
        }
    }


    private fun handleNoOfferToken() {
        if (useSendMessage) {
            UnitySendMessage("PurchaseFailed", "offerToken is null")
        } else {
            purchaseCallback?.onError(NO_OFFER_TOKEN, "offerToken is null")
        }
    }

    private fun buildProductDetailsParamsList(productDetails: ProductDetails, offerToken: String?): List<BillingFlowParams.ProductDetailsParams> {

        // launchBillingFlow only calls this with a non-null token, so the list there has one
        // entry; the empty list applies only to a null token.
        return offerToken?.let {
            pluginLogger.infomation("BillingRepositoryForUnity", "productType：${productDetails.productType}, OfferToken：$it")
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(it)
                    .build()
            )
        } ?: emptyList()
    }

    fun useDebugLog(isUseDebugLog: Boolean) {
        // Sets the flag through IABPluginLogger.setDebug on the logger type, not on the
        // pluginLogger instance.
        IABPluginLogger.setDebug(isUseDebugLog)
    }

    /**
     * Get the already purchased product for a given SKU.
     * @param sku indicates the product we are looking for.
     * @return returns the purchase for the SKU. If SKU isn't found, returns null.
     */
    private fun getPurchasedProductForSku(sku: String): Purchase? {
        // Compares only each purchase's first product ID, case-insensitively, and returns the
        // earliest match in set order, or null.
        for (purchase in purchasesResult) {
            if (purchase.products.first().equals(sku, ignoreCase = true)) {
                return purchase
            }
        }
        return null
    }

    /**
     * Consumes the product that has been purchased.
     * @param sku indicates the product we want to consume.
     */
    fun consumeProduct(sku: String, callback: ConsumeCallback) {
        // The callback is stored before the guard. Before init the method returns after a warning,
        // and the callback is not called.
        consumeCallback = callback
        pluginLogger.debug("BillingRepositoryForUnity", "consumeProduct")
        if (!::playStoreBillingClient.isInitialized) {
            pluginLogger.warn("BillingRepositoryForUnity", "PlayStoreBillingClient Is Not Initialized.")
            return
        }

        // Purchases are re-queried first with processing off, so the lookup runs on the IO
        // coroutine against fresh data. A missing or pending purchase reports
        // CAN_NOT_CONSUME_WITHOUT_PURCHASED.
        queryPurchasesAsync(false, false) {
            val purchasedProduct = getPurchasedProductForSku(sku)
            if (purchasedProduct == null || purchasedProduct.purchaseState != Purchase.PurchaseState.PURCHASED) {
                val errorMessage = "$sku: you cannot consume product that has not been purchased or if you have not first queried your inventory to retrieve the purchases."
                notifyErrorMessage(errorMessage)
            } else {
                // Only one purchase is consumed per call, though the helper accepts a list.
                val consumables: MutableList<Purchase> = mutableListOf()
                consumables.add(purchasedProduct)
                handleConsumablePurchasesAsync(consumables)
            }
        }
    }

    private fun notifyErrorMessage(errorMessage: String) {
        if (useSendMessage) {
            UnitySendMessage("ConsumePurchaseFailed", errorMessage)
        } else {
            consumeCallback?.onError(CAN_NOT_CONSUME_WITHOUT_PURCHASED, errorMessage)
        }
    }

    /**
     * Consumes the given purchases.
     * If consuming fails, the purchase is acknowledged instead.
     * @param consumables indicates the given Purchase data we want to consume.
     */
    private fun handleConsumablePurchasesAsync(consumables: List<Purchase>) {
        pluginLogger.debug("BillingRepositoryForUnity", "handleConsumablePurchasesAsync called")
        for (purchase in consumables) {
            pluginLogger.debug("BillingRepositoryForUnity", "handleConsumablePurchasesAsync " + purchase.products.first() + ":purchaseState:" + purchase.purchaseState)
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Each result arrives asynchronously for its own purchase and is handled
            // independently.
            playStoreBillingClient.consumeAsync(consumeParams) { billingResult, _ ->
                handleConsumeAsyncResult(billingResult, purchase)
            }
        }
    }

    private fun handleConsumeAsyncResult(billingResult: BillingResult, purchase: Purchase) {
        pluginLogger.debug("BillingRepositoryForUnity", "responseCode:" + billingResult.responseCode + ",debugMessage:" + billingResult.debugMessage)
        // Any non-OK consume result leads to an acknowledge attempt with the same purchase token.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processSuccessfulConsumption(purchase)
        } else {
            acknowledgeNonConsumablePurchasesAsync(purchase)
        }
    }

    private fun processSuccessfulConsumption(purchase: Purchase) {
        // Removes the consumed purchase from the shared set so getPurchasedProductForSku stops
        // finding it. The report carries the purchase's original JSON, re-serialized.
        if (purchasesResult.contains(purchase)) {
            pluginLogger.debug("BillingRepositoryForUnity", "handleConsumablePurchasesAsync:contains:remove:sku: " + purchase.products.first() + ",orderId: " + purchase.orderId)
            purchasesResult.remove(purchase)
        }

        if (useSendMessage) {
            UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
        } else {
            consumeCallback?.onSuccess(JSONObject(purchase.originalJson).toString())
        }
    }

    /**
     * Acknowledges the given products
     * @param purchase indicates the purchase we want to acknowledge (singular).
     */
    private fun acknowledgeNonConsumablePurchasesAsync(purchase: Purchase) {
        pluginLogger.debug("BillingRepositoryForUnity", "acknowledgeNonConsumablePurchasesAsync " + purchase.products.first() + ":purchaseState:" + purchase.purchaseState)
        val acknowledgePurchaseParams = AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The acknowledge result decides the report. OK is sent with the same
        // ConsumePurchaseSucceeded message as a real consume.
        playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            handleAcknowledgeAsyncResult(billingResult, purchase)
        }
    }

    private fun handleAcknowledgeAsyncResult(billingResult: BillingResult, purchase: Purchase) {
        pluginLogger.debug("BillingRepositoryForUnity", "responseCode:" + billingResult.responseCode + ",debugMessage:" + billingResult.debugMessage)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            processSuccessfulAcknowledgement(purchase)
        else
            processFailedAcknowledgement(billingResult)
    }

    private fun processSuccessfulAcknowledgement(purchase: Purchase) {
        if (purchasesResult.contains(purchase)) {
            purchasesResult.remove(purchase)
        }

        if (useSendMessage) {
            UnitySendMessage("ConsumePurchaseSucceeded", JSONObject(purchase.originalJson).toString())
        } else {
            consumeCallback?.onSuccess(JSONObject(purchase.originalJson).toString())
        }
    }

    private fun processFailedAcknowledgement(billingResult: BillingResult) {
        // Only this path reports a consume failure to the caller, as "[code]message" on the Unity
        // channel; a failed consume on its own is only logged.
        pluginLogger.debug("BillingRepositoryForUnity", "acknowledgeNonConsumablePurchasesAsync response is " + billingResult.responseCode + ", " + billingResult.debugMessage)

        if (useSendMessage) {
            UnitySendMessage("ConsumePurchaseFailed", "[" + billingResult.responseCode + "]" + billingResult.debugMessage)
        } else {
            consumeCallback?.onError(billingResult.responseCode, billingResult.debugMessage)
        }
    }
}
