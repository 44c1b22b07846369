/*
 * Drives the adapter layer through fakes and plain inputs: an alarm backend that records calls,
 * lambdas for app resolution, scanner contexts, a fixed NFC hardware state and device figures for
 * the runner planner. Each test asserts the enum or sealed result returned for a spread of inputs,
 * so a change to any routing rule shows up as a mismatch. The alarm test also checks which backend
 * methods actually ran, not only the returned outcome.
 */
package com.milezo.app.adapters

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdapterJobsTest {
    /**
     * Reports exact capability from its flag. When denied, scheduleExact throws SecurityException
     * before recording, so calls lists only methods that completed.
     */
    private class Backend(val exact: Boolean, val denied: Boolean = false) : AlarmBackend {
        val calls = mutableListOf<String>()
        override fun canScheduleExact() = exact
        override fun scheduleExact(triggerAtMs: Long) {
            if (denied) throw SecurityException("revoked")
            calls += "exact"
        }
        override fun scheduleInexactFallback(triggerAtMs: Long) { calls += "fallback" }
    }

    @Test
    fun reminderSchedulingIsExactFallbackOrDeniedIntoFallback() {
        val exact = Backend(exact = true)
        assertEquals(AlarmScheduleOutcome.SCHEDULED_EXACT, SafeAlarmScheduler(exact).scheduleReminder(1L))
        val inexact = Backend(exact = false)
        assertEquals(AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER, SafeAlarmScheduler(inexact).scheduleReminder(1L))
        val denied = Backend(exact = true, denied = true)
        assertEquals(AlarmScheduleOutcome.FALLBACK_INEXACT_WORKMANAGER, SafeAlarmScheduler(denied).scheduleReminder(1L))
        // The joined lists show the exact backend ran once, the inexact backend went straight to
        // fallback, and the denied backend's failed exact attempt left no entry before its
        // fallback.
        assertEquals(listOf("exact", "fallback", "fallback"), exact.calls + inexact.calls + denied.calls)
    }

    @Test
    fun handoffReceiptsFollowWhatResolves() {
        fun plan(direct: Boolean, sheet: Boolean) =
            IntentHandoffPlanner({ direct }, { sheet }).planMessageHandoff("org.chat", "Sara").status
        assertEquals(IntentDispatchStatus.HANDED_OFF_DIRECT_APP, plan(true, true))
        assertEquals(IntentDispatchStatus.HANDED_OFF_SHARE_SHEET_FALLBACK, plan(false, true))
        // Direct wins when both resolve, the share sheet is used when only it resolves, and
        // neither gives UNAVAILABLE.
        assertEquals(IntentDispatchStatus.UNAVAILABLE, plan(false, false))
    }

    @Test
    fun qrScannerGuardRoutesEachScheme() {
        val linked = AndroidScannerContext.LINKED_DEVICES_POST_BIOMETRIC
        assertTrue(QrScannerGuard.route("meu-link://pair?v=1", linked) is QrScanOutcome.PairingApproved)
        // general is the first context in enum order that is not the linked-devices one, so the
        // enum must hold at least one other value.
        val general = AndroidScannerContext.values().first { it != linked }
        // The same pairing link that is approved in the linked context is blocked from any other.
        assertTrue(QrScannerGuard.route("meu-link://pair?v=1", general) is QrScanOutcome.HijackBlocked)
        assertTrue(QrScannerGuard.route("meu-card://1/ABC", general) is QrScanOutcome.OfflineCardDetected)
        assertTrue(QrScannerGuard.route("meu-event://checkin/e1", general) is QrScanOutcome.VenueCheckInDetected)
        assertTrue(QrScannerGuard.route("https://x.example", general) is QrScanOutcome.Unsupported)
    }

    private fun nfc(state: NfcHardwareState) = NfcCardAdapter(object : NfcHardwareProvider {
        override fun hardwareState() = state
    })

    @Test
    fun nfcCardExchangePreparesFallsBackAndRoundTrips() {
        val uri = "meu-card://1/ABC123 XYZ"
        val ready = nfc(NfcHardwareState.READY).prepareCardExchange(uri)
        // The cast fails the test unless a READY adapter returns ReadyForTap. A fresh adapter then
        // decodes its NDEF bytes, which checks that the uri, space included, survives unchanged.
        val payload = (ready as NfcExchangeResult.ReadyForTap).payload
        val decoded = nfc(NfcHardwareState.READY).decodeNdefBytes(payload.ndefBytes)
        assertEquals(uri, (decoded as NfcDecodeOutcome.OfflineCardDecoded).uri)
        // UNSUPPORTED hardware yields the QR fallback carrying the same card uri.
        val off = nfc(NfcHardwareState.UNSUPPORTED).prepareCardExchange(uri)
        assertEquals(uri, (off as NfcExchangeResult.FallbackToQr).cardUri)
        assertTrue(nfc(NfcHardwareState.READY).prepareCardExchange("meu-link://pair") is NfcExchangeResult.Blocked)
        // A pairing link is blocked rather than encoded, and the lower-case card payload is
        // rejected where the upper-case one was accepted.
        assertTrue(nfc(NfcHardwareState.READY).prepareCardExchange("meu-card://1/abc") is NfcExchangeResult.Rejected)
    }

    @Test
    fun notificationTriageDropsSummariesOtpAndDuplicates() {
        // One filter instance serves all four calls, so its duplicate check sees the earlier
        // accepted "lunch?".
        val filter = NotificationTriageFilter()
        // Every notification shares package, key, sender and timestamp; only the text and the
        // summary flag vary.
        fun n(text: String, summary: Boolean = false) = IncomingNotification("org.chat", "k", "Sara", text, summary, 0L)
        assertEquals(NotificationTriageDecision.DROP_GROUP_SUMMARY, filter.filter(n("hi", summary = true)))
        assertEquals(NotificationTriageDecision.DROP_REDACTED_OR_OTP, filter.filter(n("Your verification code is 123456")))
        assertEquals(NotificationTriageDecision.ACCEPT_AS_UNTRUSTED_P8, filter.filter(n("lunch?")))
        assertEquals(NotificationTriageDecision.DROP_DUPLICATE, filter.filter(n("lunch?")))
    }

    @Test
    fun plannerPicksRunnersFromTheCatalog() {
        // With 2048 as the first argument and a custom GGUF loaded, the GGUF model is chosen with
        // an available runner and stepDownApplied set.
        val gguf = DeviceThermalAndRamPlanner.selectRunner(2048, false, true, ThermalState.NOMINAL, customGgufLoaded = true)
        assertEquals(MobileLocalModelCatalog.GEMMA3_270M_GGUF, gguf.model)
        assertTrue(gguf.runner.isAvailable() && gguf.stepDownApplied)
        // Under the CRITICAL thermal state, the INT4 function model is chosen despite 8192, capped
        // at 1024 context tokens.
        val critical = DeviceThermalAndRamPlanner.selectRunner(8192, true, true, ThermalState.CRITICAL, false)
        assertEquals(MobileLocalModelCatalog.FUNCTION_GEMMA_270M_INT4, critical.model)
        assertEquals(1024, critical.runner.maxContextTokens())
        // With aiCoreAvailable true, the runner kind is the AICore one.
        val nano = DeviceThermalAndRamPlanner.selectRunner(8192, false, true, ThermalState.NOMINAL, false, aiCoreAvailable = true)
        assertEquals(LocalRunnerKind.GEMINI_NANO_AICORE, nano.kind)
        val big = DeviceThermalAndRamPlanner.selectRunner(8192, true, false, ThermalState.NOMINAL, false)
        assertEquals(MobileLocalModelCatalog.GEMMA4_E2B_INT4, big.model)
        assertEquals(AcceleratorDelegate.NPU, big.delegate)
        // The generated text must contain the selected model's id.
        assertTrue(big.runner.generate("hello").text.contains(big.model.id))
    }
}
