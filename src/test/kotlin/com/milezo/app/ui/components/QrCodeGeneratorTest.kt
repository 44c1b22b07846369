package com.milezo.app.ui.components

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.milezo.app.data.CardCodec
import com.milezo.app.data.CardEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class QrCodeGeneratorTest {
    /** Renders the matrix with a 4-module quiet zone, 4 px a module, and reads it back with zxing. */
    private fun decode(m: QrMatrix): String {
        val scale = 4
        val side = (m.size + 8) * scale
        val pixels = IntArray(side * side) { i ->
            val row = i / side / scale - 4
            val col = i % side / scale - 4
            if (row in 0 until m.size && col in 0 until m.size && m[row, col]) 0xFF000000.toInt() else -1
        }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        return QRCodeReader().decode(bitmap, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun cardAndPairingUrisDecodeBack() {
        // A full card URI (near its 400-byte cap, so several interleaved blocks) and a pairing URI, as the app builds them.
        val card = CardCodec.encodeCardUri(
            CardEntity("c1", "Work", "Ada Lovelace-Byron", "Analytical engine programmer", "Babbage & Co. Workshops",
                "ada", "ada@example.org", "Collaborators on notation and poetical science", "Notes on the engine, tables, loops", true),
        )
        val pairing = CardCodec.buildLinkedDevicePairingUri()
        assertTrue(card.startsWith("meu-card://1/") && card.length > 300)
        for (uri in listOf(card, pairing, "")) {
            val m = QrCodeGenerator.encode(uri)
            assertEquals(m.version * 4 + 17, m.size)
            assertEquals(uri, decode(m))
        }
        // Multi-byte text is counted in UTF-8 bytes.
        assertEquals("Zoë · café", decode(QrCodeGenerator.encode("Zoë · café")))
    }

    @Test
    fun payloadOverVersion13CapacityIsRejected() {
        assertEquals(13, QrCodeGenerator.encode("x".repeat(425)).version)
        assertThrows(IllegalArgumentException::class.java) { QrCodeGenerator.encode("x".repeat(426)) }
    }
}
