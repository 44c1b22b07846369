package com.milezo.app.data

// Default base URL of the MEU Cloud service.
const val DEFAULT_MEU_CLOUD_URL = "https://meu-cloud.example"

/**
 * Commas, semicolons and newlines all split tags, and blank entries are dropped, so "a;;b" gives
 * [a, b].
 */
fun splitTags(raw: String): List<String> =
    raw.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

@JvmName("splitTagsOf")
fun String.splitTags(): List<String> = splitTags(this)
