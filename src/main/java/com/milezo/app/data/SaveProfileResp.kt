/*
 * Updates the profile by PUT through httpJson, passing the caller's headers along.
 */
package com.milezo.app.data

internal suspend fun saveProfileResp(
    base: String,
    payload: String,
    headers: Map<String, String>
): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson("PUT", "$base/api/v1/profile", payload, headers)
