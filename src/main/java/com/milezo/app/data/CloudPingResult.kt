package com.milezo.app.data

// Resultado de um teste de conexão à nuvem.
data class CloudPingResult(
    val ok: Boolean,
    val statusCode: Int,
    val summary: String
)
