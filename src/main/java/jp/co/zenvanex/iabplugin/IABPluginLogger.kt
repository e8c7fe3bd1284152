package jp.co.zenvanex.iabplugin

import android.util.Log

/**
 * The plugin's log; setDebug turns its output on and off for every logger.
 */
class IABPluginLogger {
    companion object {
        private var isDebug = false

        @JvmStatic
        fun setDebug(isDebug: Boolean) {
            this.isDebug = isDebug
        }
    }

    fun debug(tag: String, message: String) {
        if (isDebug) Log.d(tag, message)
    }

    fun infomation(tag: String, message: String) {
        if (isDebug) Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        if (isDebug) Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        if (isDebug) Log.e(tag, message)
    }
}
