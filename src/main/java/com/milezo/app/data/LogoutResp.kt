package com.milezo.app.data

/** Server-side logout with the session Bearer header. */
suspend fun logoutResp(base: String, sessionToken: String): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("POST", "$base/api/v1/auth/logout", "{}", mapOf("Authorization" to "Bearer $sessionToken"))
