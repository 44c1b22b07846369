package com.milezo.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CardCodecTest {
    private val card = CardEntity("c1", "Work", "Ana Silva", "Designer", "Atelier Sol", "ana", "ana@sol.example", "runners", "design | type", active = true)

    @Test
    fun cardUriRoundTrip() {
        val uri = CardCodec.encodeCardUri(card)
        assertTrue(uri.startsWith("meu-card://1/"))
        val back = CardCodec.decodeCardUri(uri)!!
        assertEquals(card.copy(id = back.id, offering = "design   type", active = false), back)
        assertNull(CardCodec.decodeCardUri("meu-card://1/@@@"))
        assertNull(CardCodec.decodeCardUri(CardCodec.encodeCardUri(card.copy(fullName = " "))))
    }

    @Test
    fun longCardIsCutToFit() {
        val long = card.copy(lookingFor = "x".repeat(44), offering = "y".repeat(44), role = "r".repeat(36), company = "c".repeat(32), email = "e".repeat(40))
        val uri = CardCodec.encodeCardUri(long)
        assertTrue(uri.toByteArray().size <= 400)
        assertEquals("Ana Silva", CardCodec.decodeCardUri(uri)!!.fullName)
    }

    @Test
    fun vcardImport() {
        val v = CardCodec.decodeCardUri("BEGIN:VCARD\nVERSION:3.0\nFN:Mo Ali\nORG:Tasca\nTITLE:Chef\nEMAIL;TYPE=work:mo@tasca.example\nEND:VCARD")!!
        assertEquals(listOf("Mo Ali", "Chef", "Tasca", "mo@tasca.example", "Event"), listOf(v.fullName, v.role, v.company, v.email, v.persona))
        assertNull(CardCodec.decodeCardUri("BEGIN:VCARD\nORG:Nobody\nEND:VCARD"))
    }

    @Test
    fun shareTextEndsWithTheUri() {
        val text = CardCodec.toShareableText(card.copy(handle = "@ana"))
        assertEquals(
            "Ana Silva\nDesigner · Atelier Sol\nMEU: @ana\nEmail: ana@sol.example\nLooking for: runners\nOffering: design | type\n\n" +
                CardCodec.encodeCardUri(card.copy(handle = "@ana")),
            text,
        )
    }

    @Test
    fun pairingUri() {
        val uri = CardCodec.buildLinkedDevicePairingUri("My Phone")
        val m = Regex("meu-link://pair\\?v=1&sid=link_[0-9a-f]{12}&epk=[0-9a-f]{64}&fp=[0-9A-F]{12}&exp=(\\d+)&lbl=My_Phone").matchEntire(uri)!!
        val exp = m.groupValues[1].toLong() - System.currentTimeMillis() / 1000
        assertTrue(exp in 299..300)
    }
}
