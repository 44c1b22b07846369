package com.milezo.app.data

/** Generates the hardware keypair and signs the register message with it. */
internal fun registerPasskeyCryptoOutcome(
    credentialId: String,
    challenge: String,
    accountId: String
): Pair<MeuPasskeyManager.HardwareKeyGenResult, ByteArray> {
    val keyResult = MeuPasskeyManager.generateHardwarePasskey(credentialId)
    val msg = MeuPasskeyCrypto.buildRegisterSigningMessage(challenge, accountId, credentialId)
    val sig = MeuPasskeyManager.signWithHardwarePasskey(credentialId, msg.toByteArray())
    return keyResult to sig
}
