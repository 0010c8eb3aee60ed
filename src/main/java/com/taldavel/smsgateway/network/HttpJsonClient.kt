package com.taldavel.smsgateway.network

import java.net.HttpURLConnection
import java.net.URL

object HttpJsonClient {
    data class Response(val code: Int, val body: String) {
        val successful: Boolean get() = code in 200..299
    }

    fun get(url: String): Response = request(url, "GET", null, null)

    fun post(url: String, bearerToken: String, jsonBody: String): Response = request(url, "POST", bearerToken, jsonBody)

    /**
     * A failed connection throws; any HTTP status is returned with its body.
     */
    private fun request(url: String, method: String, bearerToken: String?, jsonBody: String?): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            if (jsonBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(jsonBody.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return Response(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }
}
