package com.milezo.app.adapters

/** A card URI together with its encoded NDEF Well-Known URI record (RTD `U`). */
data class NdefUriPayload(
    val uri: String,
    val ndefBytes: ByteArray,
    val uriByteLength: Int,
) {
    /**
     * Needed because generated data-class equality compares ndefBytes by array reference, so two
     * payloads with the same bytes would not be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NdefUriPayload) return false
        return uri == other.uri && uriByteLength == other.uriByteLength && ndefBytes.contentEquals(other.ndefBytes)
    }

    /**
     * Uses contentHashCode so the hash stays consistent with equals.
     */
    override fun hashCode(): Int = (uri.hashCode() * 31 + ndefBytes.contentHashCode()) * 31 + uriByteLength
}
