package com.milezo.app.data

/** GET /api/v1/auth/me with the session Bearer header. */
suspend fun fetchMeResp(base: String, sessionToken: String): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("GET", "$base/api/v1/auth/me", null, mapOf("Authorization" to "Bearer $sessionToken"))
