/*
 * Carries one HTTP request as method, URL, header map and nullable JSON body.
 */
package com.milezo.app.core

data class HttpRequestSpec(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val bodyJson: String?
)
