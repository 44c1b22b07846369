/*
 * Renders a pairing section with three parts: a QR code of the current pairing URI with a refresh
 * button, a field for pasting a code from another device, and a verify button with a feedback line
 * below it. All state lives in three MutableState values that the caller owns. Editing the pasted
 * code clears the feedback, and verifying writes it again. Verification runs the trimmed code
 * through QrScannerGuard first and calls the core bridge only if the guard approves pairing. The
 * result becomes a (success, message) pair that sets the feedback text and its colour.
 */
package com.milezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milezo.app.R
import com.milezo.app.adapters.AndroidScannerContext
import com.milezo.app.adapters.QrScanOutcome
import com.milezo.app.adapters.QrScannerGuard
import com.milezo.app.data.CardCodec
import com.milezo.app.data.MeuRepository
import com.milezo.app.ui.components.MeuButton
import com.milezo.app.ui.components.MeuButtonSize
import com.milezo.app.ui.components.MeuButtonVariant
import com.milezo.app.ui.components.MeuQrCode
import com.milezo.app.ui.components.MeuTextField
import com.milezo.app.ui.theme.MeuColors
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme

/**
 * Being a ColumnScope extension lets the spacers, field and verify button stack in the caller's
 * column, while the inner Column centres only the QR and refresh button.
 */
@Composable
internal fun ColumnScope.PairingSectionContent(
    repo: MeuRepository,
    pairingQrUri: MutableState<String>,
    pastePairingUri: MutableState<String>,
    pairingFeedback: MutableState<Pair<Boolean, String>?>,
    colors: MeuColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MeuQrCode(
            data = pairingQrUri.value,
            color = MeuDesignTokens.FOREST_800,
            background = MeuDesignTokens.STONE_50,
            modifier = Modifier.size(188.dp),
            contentDescription = "Linked device pairing QR code",
        )
        // Refresh stores a fresh URI from CardCodec, and because MeuQrCode reads
        // pairingQrUri.value the QR redraws with it.
        MeuButton(
            label = "Refresh Pairing Code",
            variant = MeuButtonVariant.SECONDARY,
            size = MeuButtonSize.SM,
            icon = R.drawable.ic_meu_link,
            onClick = { pairingQrUri.value = CardCodec.buildLinkedDevicePairingUri() },
        )
    }
    Spacer(modifier = Modifier.height(14.dp))
    // Clearing feedback on every edit keeps an old verdict from showing under a changed code.
    MeuTextField(
        label = "Or paste a device pairing code from desktop",
        value = pastePairingUri.value,
        onValueChange = {
            pastePairingUri.value = it
            pairingFeedback.value = null
        },
        placeholder = "Paste pairing code here...",
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The button is enabled only when the trimmed input is non-empty, so "   " leaves it disabled;
    // verifyPairing trims the same way.
    MeuButton(
        label = "Verify & Link Device",
        size = MeuButtonSize.MD,
        modifier = Modifier.fillMaxWidth(),
        enabled = pastePairingUri.value.trim().isNotEmpty(),
        onClick = { verifyPairing(repo, pastePairingUri, pairingFeedback) },
    )
    // Nothing is drawn while feedback is null; the Boolean picks leafText for success and clayText
    // for failure.
    pairingFeedback.value?.let { (ok, msg) ->
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = msg,
            style = MeuTheme.type.bodyS,
            color = if (ok) colors.leafText else colors.clayText,
        )
    }
}

// Routes the pasted code through the scanner guard and records the verification result as feedback.
private fun verifyPairing(
    repository: MeuRepository,
    codeState: MutableState<String>,
    pairingFeedback: MutableState<Pair<Boolean, String>?>,
) {
    val code = codeState.value.trim()
    val outcome = QrScannerGuard.route(code, AndroidScannerContext.LINKED_DEVICES_POST_BIOMETRIC)
    val ok = outcome is QrScanOutcome.PairingApproved
    pairingFeedback.value = when {
        ok -> {
            // Success is judged by the literal substring "ok":true in the returned text, and any
            // other reply gives the incomplete-or-expired message.
            val res = repository.coreBridge.validatePairingQrJson(code, true)
            if (res.contains("\"ok\":true")) {
                true to "Pairing code verified — ready to finish encrypted link."
            } else {
                false to "That pairing code looks incomplete or expired. Refresh it on your other device."
            }
        }
        // The smart cast gives access to the guard's own warning, which is shown unchanged.
        outcome is QrScanOutcome.HijackBlocked -> {
            false to outcome.warning
        }
        else -> false to "That doesn't look like a MEU device pairing code."
    }
}
