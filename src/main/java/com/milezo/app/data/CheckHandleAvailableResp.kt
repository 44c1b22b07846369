package com.milezo.app.data

/** GET /api/v1/profiles/check-handle/{handle}. */
suspend fun checkHandleAvailableResp(base: String, encoded: String, headers: Map<String, String>): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("GET", "$base/api/v1/profiles/check-handle/$encoded", null, headers)
