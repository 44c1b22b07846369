package com.milezo.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milezo.app.R
import com.milezo.app.data.CardEntity
import com.milezo.app.ui.components.MeuBadge
import com.milezo.app.ui.components.MeuBadgeTone
import com.milezo.app.ui.components.MeuIcon
import com.milezo.app.ui.components.MeuMotionSpecs
import com.milezo.app.ui.components.MeuOverline
import com.milezo.app.ui.components.MeuQrCode
import com.milezo.app.ui.components.MeuSilkBackdrop
import com.milezo.app.ui.theme.MeuDesignTokens
import com.milezo.app.ui.theme.MeuTheme

// Flip card composable: press and flip animations, the front face with name, subtitle and handle,
// and the back face with the offline QR code and details.
@Composable
private fun TactileVisitingCardFlip(
    entity: CardEntity,
    fallbackName: String,
    qrPayload: String,
    flipped: Boolean,
    onClick: () -> Unit,
) {
    // This same source is passed to clickable below. Its pressed state drives pressScale, and with
    // indication = null the scale is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A pressed card shrinks to 97.5% of its size. Because scale comes before shadow and rotation
    // in the chain, the shadow and the flip shrink with it.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.975f else 1f,
        animationSpec = MeuMotionSpecs.subtlePressSpring,
        label = "vcard_press_scale",
    )
    val flipRotation by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = MeuMotionSpecs.cardFlipSpring,
        label = "vcard_flip_rotation",
    )
    // The face swap happens at 90°, when the card is edge-on and neither face is visible, so the
    // switch can't be seen. Below 90° the front is composed, and from just past 90° the back. Only
    // one face exists in the composition at a time.
    val showBack = flipRotation > 90f
    // The fallback chain is fullName, then fallbackName, then "MEU Member". Each step is skipped
    // when it is blank, so both faces always show a non-blank name.
    val displayName = entity.fullName.ifBlank { fallbackName.ifBlank { "MEU Member" } }
    // Blank parts are dropped before joining. Role "Designer" with a blank company gives
    // "Designer", not "Designer · ". Two blanks give "", and the descriptor lines are skipped.
    val descriptor = listOf(entity.role, entity.company).filter { it.isNotBlank() }.joinToString(" · ")
    // Only one leading "@" is removed, so "@@ann" becomes "@ann". A handle without "@" is
    // unchanged.
    val handleClean = entity.handle.removePrefix("@")
    val shape = RoundedCornerShape(26.dp)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .scale(pressScale)
            .shadow(
                elevation = 12.dp,
                shape = shape,
                ambientColor = MeuDesignTokens.FOREST_950.copy(alpha = 0.22f),
                spotColor = MeuDesignTokens.FOREST_950.copy(alpha = 0.28f),
            )
            .graphicsLayer {
                // The whole box, including whichever face is current, turns about the Y axis. The
                // shadow modifier sits outside this layer, so the shadow stays flat while the card
                // turns.
                rotationY = flipRotation
                // cameraDistance is in pixels. Multiplying by density keeps the perspective the
                // same at every screen density.
                cameraDistance = density * 14f
            }
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both faces set minHeight 368.dp, so the card keeps at least that height across the swap.
        // A face with more content can still grow taller.
        if (!showBack) {
            // Silk foil front
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 368.dp)
                    .clip(shape)
                    .border(
                        width = 1.25.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                MeuDesignTokens.GOLD_300.copy(alpha = 0.55f),
                                MeuDesignTokens.GOLD_500.copy(alpha = 0.18f),
                                MeuDesignTokens.GOLD_400.copy(alpha = 0.42f),
                            ),
                        ),
                        shape = shape,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // matchParentSize makes the backdrop follow the size set by the Column. It does
                // not add height of its own.
                MeuSilkBackdrop(
                    modifier = Modifier.matchParentSize(),
                    intensity = 1.05f,
                )
                // This minHeight is repeated on the Column itself. It gives SpaceBetween room to
                // push the header to the top and the footer row to the bottom.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 368.dp)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // For example, persona "founder" gives "FOUNDER CARD". A blank persona
                        // leaves just " CARD".
                        MeuOverline(
                            text = entity.persona.uppercase() + " CARD",
                            color = MeuDesignTokens.FOREST_200.copy(alpha = 0.8f),
                        )
                        MeuBadge(label = "Verified", tone = MeuBadgeTone.VERIFIED_GOLD)
                    }
                    Column(
                        modifier = Modifier.padding(vertical = 22.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(98.dp)
                                .clip(shape)
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            MeuDesignTokens.FOREST_950.copy(alpha = 0.78f),
                                            MeuDesignTokens.FOREST_900.copy(alpha = 0.58f),
                                        ),
                                    ),
                                )
                                .border(
                                    width = 1.dp,
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            MeuDesignTokens.FOREST_950.copy(alpha = 0.90f),
                                            MeuDesignTokens.GOLD_400.copy(alpha = 0.32f),
                                        ),
                                    ),
                                    shape = shape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            MeuIcon(
                                iconRes = R.drawable.ic_meu_seal,
                                contentDescription = "Debossed MEU Seal",
                                size = 50.dp,
                                color = MeuDesignTokens.STONE_100,
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                displayName,
                                style = MeuTheme.type.headlineM,
                                color = MeuDesignTokens.STONE_100,
                                textAlign = TextAlign.Center,
                            )
                            if (descriptor.isNotBlank()) {
                                Text(
                                    descriptor,
                                    style = MeuTheme.type.bodyS,
                                    color = MeuDesignTokens.FOREST_200,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A blank handle, or one that was only "@", shows "offline card" instead
                        // of a link.
                        Text(
                            text = if (handleClean.isNotBlank()) "vcard.example/$handleClean" else "offline card",
                            color = MeuDesignTokens.FOREST_300,
                            style = MeuTheme.type.monoS,
                        )
                        Text(
                            "TAP TO FLIP",
                            color = MeuDesignTokens.GOLD_400,
                            style = MeuTheme.type.monoS.copy(letterSpacing = 1.4.sp),
                        )
                    }
                }
            }
        } else {
            // Stone back
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 368.dp)
                    .graphicsLayer { rotationY = 180f }
                    .clip(shape)
                    .background(MeuDesignTokens.STONE_50)
                    .border(1.dp, MeuDesignTokens.STONE_300, shape)
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives the text only the width the badge leaves over. Long names
                    // then wrap instead of pushing the badge off the card.
                    Column(modifier = Modifier.weight(1f).padding(end = 10.dp), verticalArrangement = Arrangement.Top) {
                        Text(
                            displayName,
                            style = MeuTheme.type.headlineM,
                            color = MeuDesignTokens.FOREST_800,
                        )
                        if (descriptor.isNotBlank()) {
                            Text(
                                descriptor,
                                style = MeuTheme.type.bodyS,
                                color = MeuDesignTokens.STONE_700,
                            )
                        }
                        // The spacer is inside the check, so no gap is left when there is no
                        // email.
                        if (entity.email.isNotBlank()) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                entity.email,
                                style = MeuTheme.type.monoS,
                                color = MeuDesignTokens.STONE_600,
                            )
                        }
                    }
                    MeuBadge(label = "Verified", tone = MeuBadgeTone.VERIFIED_GOLD)
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The payload is passed through as given. The back does not change it based on
                    // any field of entity.
                    MeuQrCode(
                        data = qrPayload,
                        darkColor = MeuDesignTokens.FOREST_800,
                        lightColor = MeuDesignTokens.STONE_50,
                        modifier = Modifier.size(204.dp),
                        contentDescription = "Scannable MEU visiting card QR for $displayName",
                    )
                    Text(
                        "Scan offline with any camera",
                        style = MeuTheme.type.bodyS,
                        color = MeuDesignTokens.STONE_600,
                        textAlign = TextAlign.Center,
                    )
                }
                // The divider and row appear only when at least one of the two fields has text.
                if (entity.lookingFor.isNotBlank() || entity.offering.isNotBlank()) {
                    HorizontalDivider(thickness = 1.dp, color = MeuDesignTokens.STONE_200)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each column takes weight 1f. With only one field present it gets the
                        // full width; with both they split it equally.
                        if (entity.lookingFor.isNotBlank()) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                MeuOverline(
                                    text = "LOOKING FOR",
                                    color = MeuDesignTokens.GOLD_700,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    entity.lookingFor,
                                    style = MeuTheme.type.bodyS,
                                    color = MeuDesignTokens.FOREST_800,
                                )
                            }
                        }
                        if (entity.offering.isNotBlank()) {
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                MeuOverline(
                                    text = "OFFERING",
                                    color = MeuDesignTokens.GOLD_700,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    entity.offering,
                                    style = MeuTheme.type.bodyS,
                                    color = MeuDesignTokens.FOREST_800,
                                )
                            }
                        }
                    }
                }
                // This divider is always drawn, even when the block above was skipped.
                HorizontalDivider(thickness = 1.dp, color = MeuDesignTokens.STONE_200)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back falls back to the persona as given, while the front falls back to
                    // "offline card". A blank handle and a blank persona show an empty line here.
                    Text(
                        text = if (handleClean.isNotBlank()) "vcard.example/$handleClean" else entity.persona,
                        color = MeuDesignTokens.STONE_700,
                        style = MeuTheme.type.monoS,
                    )
                    Text(
                        "TAP TO FLIP BACK",
                        color = MeuDesignTokens.GOLD_700,
                        style = MeuTheme.type.monoS.copy(letterSpacing = 1.2.sp),
                    )
                }
            }
        }
    }
}
