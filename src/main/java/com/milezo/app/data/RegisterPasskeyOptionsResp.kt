/*
 * Sends the passkey registration options body by POST through httpJson, without headers.
 */
package com.milezo.app.data

internal suspend fun registerPasskeyOptionsResp(
    base: String,
    optionsBody: String
): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("POST", "$base/api/v1/auth/passkey/register/options", optionsBody, emptyMap())
