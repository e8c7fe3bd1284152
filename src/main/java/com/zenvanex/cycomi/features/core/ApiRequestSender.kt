package com.zenvanex.cycomi.features.core

import com.zenvanex.cycomi.util.Utils
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/**
 * Sends GET requests to the web API and decodes their JSON answers.
 */
class ApiRequestSender private constructor() {
    companion object {
        fun create(): ApiRequestSender = ApiRequestSender()

        val json = Json { ignoreUnknownKeys = true }
    }

    /**
     * A GET with the given headers; null on any failure, including a status other than 2xx.
     */
    inline fun <reified T> get(request: IWebApiRequest, headers: Map<String, String>): T? {
        return Utils.tryOrNull {
            val body = fetch(request.url, headers) ?: return@tryOrNull null
            json.decodeFromString<T>(body)
        }
    }

    fun fetch(url: String, headers: Map<String, String>): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
