package com.milezo.app.data

/** Signs the login message for the chosen credential with its hardware passkey. */
suspend fun loginSignatureDer(challenge: String, credentialIdToUse: String): ByteArray {
    // The signed message combines both the challenge and the credential id, so a signature is
    // bound to this pair.
    val loginMessageData =
        MeuPasskeyCrypto.buildLoginSigningMessage(challenge, credentialIdToUse)
    return MeuPasskeyManager.signWithHardwarePasskey(
        credentialIdToUse,
        loginMessageData.toByteArray(Charsets.UTF_8),
    )
}
