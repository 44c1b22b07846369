package com.milezo.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Composable helper that renders [data] as a scannable QR code on a
 * Compose [Canvas].
 *
 * The matrix is computed once per [data] and cached via [remember].
 */
@Composable
fun MeuQrCode(
    data: String,
    color: Color,
    background: Color,
    modifier: Modifier = Modifier,
    radius: Dp = 12.dp,
    contentDescription: String = "Scannable MEU QR code",
) {
    // Recomputed only when data changes.
    val matrix = remember(data) {
        // Blank input is replaced with a fixed placeholder so a symbol is always drawn.
        val payload = data.ifBlank { "meu-card://1/EMPTY" }
        try {
            QrCodeGenerator.encode(payload)
        } catch (_: IllegalArgumentException) {
            // If encoding rejects the payload, retry with its first 400 characters; a second
            // rejection is not caught.
            QrCodeGenerator.encode(payload.take(400))
        }
    }
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(radius))
            .background(background)
            .padding(8.dp)
            .semantics { this.contentDescription = contentDescription },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val quiet = 2
            // Two quiet-zone modules on each side: a 21-module matrix gives n = 25, so a 250 px
            // canvas yields 10 px cells.
            val n = matrix.size + quiet * 2
            val cell = min(size.width, size.height) / n.toFloat()
            // Each rectangle grows by 0.45 px so neighbouring modules overlap and fractional cell
            // widths leave no seams.
            val cellSize = Size(cell + 0.45f, cell + 0.45f)
            val mapSize = n * cell
            val offsetX = (size.width - mapSize) / 2f
            val offsetY = (size.height - mapSize) / 2f
            drawRect(color = background)
            for (row in 0 until matrix.size) {
                val yPos = offsetY + (row + quiet) * cell
                for (col in 0 until matrix.size) {
                    if (matrix[row, col]) {
                        val xPos = offsetX + (col + quiet) * cell
                        drawRect(
                            color = color,
                            topLeft = Offset(xPos, yPos),
                            size = cellSize,
                        )
                    }
                }
            }
        }
    }
}
