package com.milezo.app.data

/** POST /api/v1/auth/passkey/login/verify; empty headers (unauthenticated). */
suspend fun loginVerifyResp(base: String, verifyBody: String): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("POST", "$base/api/v1/auth/passkey/login/verify", verifyBody, emptyMap())
