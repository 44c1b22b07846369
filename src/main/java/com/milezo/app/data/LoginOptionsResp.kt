package com.milezo.app.data

import com.milezo.app.core.MeuJson

/** POST /api/v1/auth/passkey/login/options; empty headers (unauthenticated). */
suspend fun loginOptionsResp(
    base: String,
    optionFields: List<Pair<String, String>>,
): MeuPasskeyManager.HttpResponse =
    MeuPasskeyManager.httpJson(
        "POST", "$base/api/v1/auth/passkey/login/options",
        MeuJson.obj(*optionFields.toTypedArray()), emptyMap(),
    )
