/*
 * Callbacks for the plugin's four operations. Each reports success, with JSON except for
 * initialize, or an error code and message. Only purchase also reports a cancel.
 */
package jp.co.zenvanex.iabplugin

interface InitializeCallback {
    fun onSuccess()
    fun onError(errorCode: Int, errorMessage: String)
}

interface QueryInventoryCallback {
    fun onSuccess(json: String)
    fun onError(errorCode: Int, errorMessage: String)
}

interface PurchaseCallback {
    fun onSuccess(json: String)
    fun onCancel()
    fun onError(errorCode: Int, errorMessage: String)
}

interface ConsumeCallback {
    fun onSuccess(json: String)
    fun onError(errorCode: Int, errorMessage: String)
}
