/*
 * Sends the passkey registration verify body by POST through httpJson, without headers.
 */
package com.milezo.app.data

internal suspend fun registerPasskeyVerifyResp(
    base: String,
    verifyBody: String
): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("POST", "$base/api/v1/auth/passkey/register/verify", verifyBody, emptyMap())
