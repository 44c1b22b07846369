package com.milezo.app.data

/** Credential ids of the passkeys stored on this device. */
suspend fun loadLocalKeyIds(): List<String> = MeuPasskeyManager.listLocalPasskeyCredentialIds()
