/*
 * Holds the error text for calls made before queryInventory has run.
 */
package jp.co.zenvanex.iabplugin

object IABConstants {
    const val NOT_QUERY_INVENTORY_ERROR = "queryInventory has not been called yet."
}
