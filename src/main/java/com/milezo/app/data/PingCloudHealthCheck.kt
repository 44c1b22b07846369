/*
 * Checks that a cloud base URL answers by sending a GET to its /health path on the IO dispatcher,
 * and turns the result into a CloudPingResult with a message for the user. Exceptions from the
 * connection are caught and returned as a failed result with code 0, and non-2xx responses become
 * failed results that carry the status.
 */
package com.milezo.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pingCloudHealthCheck(rawUrl: String): CloudPingResult = withContext(Dispatchers.IO) {
    val base = rawUrl.trim().trimEnd('/')
    if (base.isBlank() || (!base.startsWith("http://") && !base.startsWith("https://"))) {
        return@withContext CloudPingResult(false, 0, "Enter a full http:// or https:// URL.")
    }
    try {
        val url = URL("$base/health")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4500
            readTimeout = 4500
            setRequestProperty("Accept", "application/json")
        }
        val code = conn.responseCode
        // A failed or null stream read leaves the body empty and does not stop the check.
        val body = runCatching { (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty() }
            .getOrDefault("")
        conn.disconnect()
        if (code !in 200..299) {
            return@withContext CloudPingResult(false, code, "Endpoint returned HTTP $code.")
        }
        // A missing service field falls back to a default label, and the version is added only
        // when one is present.
        val service = MeuAssistantEngine.extractJsonField(body, "service") ?: "meu-cloud"
        val version = MeuAssistantEngine.extractJsonField(body, "version").orEmpty()
        val msg = buildString {
            append(service)
            if (version.isNotBlank()) {
                append(" v")
                append(version)
            }
            append(" reachable (HTTP ")
            append(code)
            append(").")
        }
        CloudPingResult(true, code, msg)
    } catch (e: Exception) {
        CloudPingResult(false, 0, "Could not reach host: ${e.message ?: e.javaClass.simpleName}")
    }
}
