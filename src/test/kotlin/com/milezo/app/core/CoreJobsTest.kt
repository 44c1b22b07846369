package com.milezo.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreJobsTest {
    private val bridge = MeuCoreBridge()
    private val pairing = "meu-link://pair?v=1&sid=s1&epk=${"a".repeat(64)}&fp=f1&exp=1900000000&lbl=Tab"

    @Test
    fun secretScanRunsInTheFallbackCore() {
        assertFalse(bridge.isNativeCoreLoaded())
        assertTrue(bridge.containsSecret("key sk-abcdefghijklmnopqrstu"))
        assertTrue(bridge.containsSecret("password: hunter2"))
        assertFalse(bridge.containsSecret("lunch with Sara at noon"))
    }

    @Test
    fun pairingQrIsAcceptedOnlyFromLinkedDevicesAndWhenWellFormed() {
        assertTrue(bridge.validatePairingQrJson(pairing, fromLinkedDevicesScreen = true).contains("\"ok\":true"))
        assertTrue(bridge.validatePairingQrJson(pairing).contains("PAIRING_HIJACK_BLOCKED"))
        val malformed = pairing.replace("epk=${"a".repeat(64)}", "epk=short")
        assertTrue(bridge.validatePairingQrJson(malformed, fromLinkedDevicesScreen = true).contains("INVALID_PAIRING_URI"))
    }

    @Test
    fun offlineCardQrMintAndVerifySayTheNativeLibraryIsMissing() {
        assertTrue(bridge.mintOfflineCardQrJson(MintCardQrPayload(name = "Ana")).contains("NATIVE_LIBRARY_UNAVAILABLE"))
        assertTrue(bridge.verifyOfflineCardQrJson("meu-card://1/ABC").contains("NATIVE_LIBRARY_UNAVAILABLE"))
        assertTrue(bridge.verifyOfflineCardQrJson("meu-link://pair?v=1").contains("PAIRING_HIJACK_BLOCKED"))
    }

    @Test
    fun appFunctionsCreateAppendSearchAndLookUp() {
        val store = InMemoryMeuMemoryStore()
        val provider = MeuAppFunctionsProvider(store = store, coreBridge = bridge)
        val caller = AppFunctionCaller("com.example.agent")

        val created = provider.createNote(caller, null, "## Groceries\nmilk and eggs")
        assertEquals("Groceries", created.title)
        assertTrue(created.embeddingEligible)
        val secret = provider.createNote(caller, "Keys", "aws AKIAABCDEFGHIJKLMNOP")
        assertTrue(secret.secretWarning)
        assertFalse(secret.embeddingEligible)

        provider.appendToDaily(caller, "2026-12-16", "walked 3 km")
        val daily = provider.appendToDaily(caller, "2026-12-16", "read a book")
        assertEquals("- walked 3 km\n- read a book", store.findDailyNote("2026-12-16")!!.body)
        assertNull(daily.warning)

        val hits = provider.searchNotes(caller, "milk aws").hits
        assertEquals(listOf(created.noteId), hits.map { it.noteId })

        store.upsertPerson(PersonContextRecord("p1", "Sara Lind", "Designer", "Nordic", "friend", "Expo", privateNotes = listOf("owes me")))
        store.upsertPerson(PersonContextRecord("p2", "Sara Secret", "", "", "", "", sensitivity = SensitivityTier.SECRET))
        val found = provider.lookupPersonContext(caller, "sara")
        assertEquals(listOf("p1"), found.results.map { it.personId })
        assertEquals(2, found.excludedSensitiveCount)
    }
}
