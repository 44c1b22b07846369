package com.milezo.app.data

// Resultado da importação de um contato a partir de um cartão.
sealed class CardImportResult {
    // Inserido com sucesso.
    data class Imported(val person: PersonEntity, val summary: String) : CardImportResult()
    // Bloqueado pelo guard anti-hijack.
    data class HijackBlocked(val warning: String) : CardImportResult()
    // Falha na importação.
    data class Failed(val reason: String) : CardImportResult()
}
