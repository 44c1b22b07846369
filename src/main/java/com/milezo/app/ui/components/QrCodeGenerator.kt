/*
 * Turns a text string into a QR module grid and draws it in Compose. encode picks the first table
 * row whose capacity holds the UTF-8 bytes, builds and pads the data codewords, splits them into
 * blocks with Reed-Solomon check bytes and interleaves them. It then lays function patterns and
 * data bits into two flat arrays; isFunction marks reserved modules so data placement and masking
 * skip them. Each of the eight masks is tried on a copy with format and version bits drawn, and
 * the lowest-penalty copy becomes the result. MeuQrCode caches that result per input string and
 * paints dark modules inside a quiet border.
 */
package com.milezo.app.ui.components

import kotlin.math.abs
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
 * Minimal, dependency-free QR-code encoder. Supports QR versions 1..13 only,
 * byte mode and error-correction level L. The data mask is chosen as the
 * lowest-penalty one of the eight standard mask patterns.
 *
 * Modules are stored row-major in flat arrays of `size * size` entries.
 */
object QrCodeGenerator {

    /**
     * One row of the capacity table: data codewords split into group1Blocks blocks of
     * group1DataCodewords bytes, then group2Blocks blocks of group2DataCodewords bytes, each block
     * getting ecCodewordsPerBlock check bytes; alignmentCenters are coordinates combined pairwise
     * into alignment pattern centres.
     */
    data class VersionSpec(
        val version: Int,
        val totalCodewords: Int,
        val ecCodewordsPerBlock: Int,
        val group1Blocks: Int,
        val group1DataCodewords: Int,
        val group2Blocks: Int,
        val group2DataCodewords: Int,
        val alignmentCenters: IntArray,
    ) {
        /**
         * Side length in modules: version 1 gives 21 and version 13 gives 69.
         */
        val size: Int get() = version * 4 + 17
        /**
         * Version 10: 2*68 + 2*69 = 274 data codewords, which with 4 blocks of 18 check bytes
         * makes its totalCodewords of 346.
         */
        val totalDataCodewords: Int get() = group1Blocks * group1DataCodewords + group2Blocks * group2DataCodewords
        /**
         * Width of the length field after the mode indicator, 16 bits from version 10 on. Capacity
         * for version 1 is (19*8 - 4 - 8)/8 = 17 bytes; for version 13 it is (428*8 - 4 - 16)/8 =
         * 425.
         */
        val charCountBitsByteMode: Int get() = if (version <= 9) 8 else 16
        /** Max byte-mode payload bytes that fit after the 4-bit mode indicator + character count. */
        val maxBytePayload: Int get() = (totalDataCodewords * 8 - 4 - charCountBitsByteMode) / 8
    }

    /** Block structure per version at error-correction level L. */
    internal val VERSION_SPECS_ECL: List<VersionSpec> = listOf(
        VersionSpec(1, 26, 7, 1, 19, 0, 0, intArrayOf()),
        VersionSpec(2, 44, 10, 1, 34, 0, 0, intArrayOf(6, 18)),
        VersionSpec(3, 70, 15, 1, 55, 0, 0, intArrayOf(6, 22)),
        VersionSpec(4, 100, 20, 1, 80, 0, 0, intArrayOf(6, 26)),
        VersionSpec(5, 134, 26, 1, 108, 0, 0, intArrayOf(6, 30)),
        VersionSpec(6, 172, 18, 2, 68, 0, 0, intArrayOf(6, 34)),
        VersionSpec(7, 196, 20, 2, 78, 0, 0, intArrayOf(6, 22, 38)),
        VersionSpec(8, 242, 24, 2, 97, 0, 0, intArrayOf(6, 24, 42)),
        VersionSpec(9, 292, 30, 2, 116, 0, 0, intArrayOf(6, 26, 46)),
        VersionSpec(10, 346, 18, 2, 68, 2, 69, intArrayOf(6, 28, 50)),
        VersionSpec(11, 404, 20, 4, 81, 0, 0, intArrayOf(6, 30, 54)),
        VersionSpec(12, 466, 24, 2, 92, 2, 93, intArrayOf(6, 32, 58)),
        VersionSpec(13, 532, 26, 4, 107, 0, 0, intArrayOf(6, 34, 62)),
    )

    /**
     * Counts UTF-8 bytes, not characters, so non-ASCII text uses capacity faster. A 17-byte text
     * selects version 1, an 18-byte text version 2 (capacity 32), and anything over 425 bytes
     * throws IllegalArgumentException.
     */
    fun encode(text: String): QrMatrix {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val spec = VERSION_SPECS_ECL.firstOrNull { bytes.size <= it.maxBytePayload }
            ?: throw IllegalArgumentException(
                "QR payload too large (${bytes.size} bytes; max ${
                    VERSION_SPECS_ECL.last().maxBytePayload
                } bytes).",
            )

        val dataCodewords = buildDataCodewords(bytes, spec)
        val finalCodewords = interleaveWithReedSolomon(dataCodewords, spec)

        val size = spec.size
        val modules = BooleanArray(size * size)
        // Must be filled before placeDataBits and applyMask run, since both skip every module
        // marked here.
        val isFunction = BooleanArray(size * size)

        drawFunctionPatterns(spec, modules, isFunction)
        // Data is placed unmasked once; each mask candidate below starts from a copy of this
        // state.
        placeDataBits(size, modules, isFunction, finalCodewords)

        // Mask-pattern selection (QR spec): apply every one of the eight data
        // masks to a copy of the matrix, score each with the spec's 4 penalty
        // rules, keep the lowest-scoring one.
        var bestMask = 0
        var bestModules = BooleanArray(size * size)
        var bestPenalty = Int.MAX_VALUE
        for (maskPattern in 0..7) {
            // Copying makes each mask act on the unmasked grid instead of stacking on the previous
            // candidate.
            val candidate = modules.copyOf()
            applyMask(size, candidate, isFunction, maskPattern)
            // Format and version bits are written before scoring because the penalty rules look at
            // the whole symbol, these areas included.
            drawFormatBits(size, candidate, computeFormatBits(maskPattern))
            if (spec.version >= 7) {
                drawVersionBits(size, candidate, computeVersionBits(spec.version))
            }
            val score = computePenaltyScore(size, candidate)
            // Strict comparison keeps the lowest mask number on ties; the first candidate always
            // replaces the placeholder array because its score is below Int.MAX_VALUE.
            if (score < bestPenalty) {
                bestPenalty = score
                bestMask = maskPattern
                bestModules = candidate
            }
        }

        // QrMatrix receives the chosen version, side length, mask number and winning module array.
        return QrMatrix(spec.version, size, bestMask, bestModules)
    }

    /**
     * Bits are collected most significant first, then packed eight per byte. For the 2-byte text
     * "Hi" at version 1: 4 mode bits + 8 length bits + 16 data bits = 28, plus 4 terminator bits =
     * 32 bits, giving 4 packed codewords; the other 15 of 19 are pad bytes starting with 0xEC.
     */
    private fun buildDataCodewords(payload: ByteArray, spec: VersionSpec): ByteArray {
        val bits = ArrayList<Boolean>(spec.totalDataCodewords * 8)

        fun appendBits(value: Int, bitCount: Int) {
            for (i in bitCount - 1 downTo 0) bits.add(((value ushr i) and 1) != 0)
        }

        appendBits(0b0100, 4) // mode indicator: byte mode
        appendBits(payload.size, spec.charCountBitsByteMode)
        for (b in payload) appendBits(b.toInt() and 0xFF, 8)

        val totalBits = spec.totalDataCodewords * 8
        // The terminator is up to four zero bits, fewer when less room is left, and none when the
        // payload exactly fills capacity; maxBytePayload keeps bits.size from exceeding totalBits.
        val terminatorBits = minOf(4, totalBits - bits.size)
        appendBits(0, terminatorBits)
        // Zero-fill to a byte boundary so the packing loop sees whole bytes only.
        while (bits.size % 8 != 0) bits.add(false)

        val codewords = ByteArray(spec.totalDataCodewords)
        for (i in 0 until bits.size / 8) {
            var v = 0
            for (j in 0 until 8) v = (v shl 1) or (if (bits[i * 8 + j]) 1 else 0)
            codewords[i] = v.toByte()
        }

        // Standard pad bytes, alternating, to fill any remaining capacity.
        var padToggle = 0
        // Starts at the first unused codeword; when the payload fills capacity this range is
        // empty.
        for (i in bits.size / 8 until codewords.size) {
            codewords[i] = (if (padToggle % 2 == 0) 0xEC else 0x11).toByte()
            padToggle++
        }
        return codewords
    }

    /**
     * Cuts the data codewords in order into group-1 then group-2 blocks and computes check bytes
     * per block, then writes column-wise: byte i of every block in turn, then check byte i of
     * every block.
     */
    private fun interleaveWithReedSolomon(dataCodewords: ByteArray, spec: VersionSpec): ByteArray {
        val totalBlocks = spec.group1Blocks + spec.group2Blocks
        val dataBlocks = ArrayList<ByteArray>(totalBlocks)
        val ecBlocks = ArrayList<ByteArray>(totalBlocks)

        var cursor = 0
        for (i in 0 until spec.group1Blocks) {
            val block = dataCodewords.copyOfRange(cursor, cursor + spec.group1DataCodewords)
            cursor += spec.group1DataCodewords
            dataBlocks.add(block)
            ecBlocks.add(reedSolomonRemainder(block, spec.ecCodewordsPerBlock))
        }
        for (i in 0 until spec.group2Blocks) {
            val block = dataCodewords.copyOfRange(cursor, cursor + spec.group2DataCodewords)
            cursor += spec.group2DataCodewords
            dataBlocks.add(block)
            ecBlocks.add(reedSolomonRemainder(block, spec.ecCodewordsPerBlock))
        }

        val out = ByteArray(spec.totalCodewords)
        var outIdx = 0
        val maxDataLen = maxOf(spec.group1DataCodewords, spec.group2DataCodewords)
        // For version 10 the blocks hold 68, 68, 69 and 69 bytes: indexes 0..67 take a byte from
        // all four blocks, index 68 only from the two longer ones, totalling 274 bytes before the
        // 72 check bytes.
        for (i in 0 until maxDataLen) {
            for (block in dataBlocks) {
                if (i < block.size) out[outIdx++] = block[i]
            }
        }
        // All blocks of a version share one check length, so no size test is needed here.
        for (i in 0 until spec.ecCodewordsPerBlock) {
            for (block in ecBlocks) out[outIdx++] = block[i]
        }
        return out
    }

    /**
     * Writes each fixed pattern through setFunctionModule, which both sets the colour and reserves
     * the module. Format and version areas are reserved light here and overwritten per mask by
     * drawFormatBits and drawVersionBits.
     */
    private fun drawFunctionPatterns(spec: VersionSpec, modules: BooleanArray, isFunction: BooleanArray) {
        val size = spec.size

        fun drawFinder(top: Int, left: Int) {
            // Loops one module past the 7x7 finder on every side to draw the light separator,
            // skipping positions off the grid; inside, the outer ring and the 3x3 centre are dark
            // and the ring between them light.
            for (r in -1..7) {
                for (c in -1..7) {
                    val rr = top + r
                    val cc = left + c
                    if (rr !in 0 until size || cc !in 0 until size) continue
                    val dark = r in 0..6 && c in 0..6 &&
                        (r == 0 || r == 6 || c == 0 || c == 6 || (r in 2..4 && c in 2..4))
                    setFunctionModule(size, modules, isFunction, rr, cc, dark)
                }
            }
        }
        drawFinder(0, 0)
        drawFinder(0, size - 7)
        drawFinder(size - 7, 0)

        // Alignment patterns — skip the three that would overlap a finder pattern.
        val centers = spec.alignmentCenters
        // Every pair of centre coordinates gives a pattern; for version 2 the centres (6, 18)
        // leave only (18, 18) after the three corner skips, and version 1 has none.
        for (ci in centers.indices) {
            for (cj in centers.indices) {
                if ((ci == 0 && cj == 0) || (ci == 0 && cj == centers.lastIndex) || (ci == centers.lastIndex && cj == 0)) continue
                val cy = centers[ci]
                val cx = centers[cj]
                for (dy in -2..2) {
                    for (dx in -2..2) {
                        // Dark at Chebyshev distance 0 and 2 from the centre, light at distance 1.
                        val dark = maxOf(abs(dy), abs(dx)) != 1
                        setFunctionModule(size, modules, isFunction, cy + dy, cx + dx, dark)
                    }
                }
            }
        }

        // Timing patterns (row 6 / column 6).
        for (i in 8 until size - 8) {
            // Alternates starting dark at index 8. From version 7 some alignment patterns sit on
            // row and column 6, such as the one centred at (6, 22), so modules they already
            // reserved are left as drawn.
            val dark = i % 2 == 0
            if (!isFunction[6 * size + i]) setFunctionModule(size, modules, isFunction, 6, i, dark)
            if (!isFunction[i * size + 6]) setFunctionModule(size, modules, isFunction, i, 6, dark)
        }

        // Format-info areas (values filled properly by drawFormatBits once the
        // mask pattern is known; reserve the modules now so data placement skips them).
        for (i in 0..8) {
            // Index 6 is skipped because the timing pattern owns (8, 6) and (6, 8); (8, 8) is
            // reserved by both calls.
            if (i != 6) {
                setFunctionModule(size, modules, isFunction, 8, i, false)
                setFunctionModule(size, modules, isFunction, i, 8, false)
            }
        }
        // Second format copy: eight modules at the right end of row 8 and seven at the bottom of
        // column 8; (size-8, 8) above them is the always-dark module.
        for (i in 0 until 8) setFunctionModule(size, modules, isFunction, 8, size - 1 - i, false)
        for (i in 0 until 7) setFunctionModule(size, modules, isFunction, size - 1 - i, 8, false)
        setFunctionModule(size, modules, isFunction, size - 8, 8, true) // dark module

        // Version-info areas (versions 7+) — reserved here, filled by drawVersionBits.
        if (spec.version >= 7) {
            // Two 6x3 blocks: rows size-11..size-9 of columns 0..5 beside the bottom-left finder,
            // and the transposed block beside the top-right finder.
            for (i in 0 until 6) {
                for (j in 0 until 3) {
                    setFunctionModule(size, modules, isFunction, size - 11 + j, i, false)
                    setFunctionModule(size, modules, isFunction, i, size - 11 + j, false)
                }
            }
        }
    }

    /**
     * Out-of-grid coordinates are ignored, which lets the finder separator loops run without their
     * own bounds checks.
     */
    private fun setFunctionModule(
        size: Int,
        modules: BooleanArray,
        isFunction: BooleanArray,
        row: Int,
        col: Int,
        dark: Boolean,
    ) {
        if (row !in 0 until size || col !in 0 until size) return
        val index = row * size + col
        modules[index] = dark
        isFunction[index] = true
    }

    /**
     * Walks two-column strips from the right edge, alternating upward and downward, taking the
     * right column before the left in each row and skipping reserved modules. For size 21 the
     * strips are 20/19, 18/17 ... 8/7, then the timing column is stepped over and 5/4, 3/2, 1/0
     * follow; col then reaches -1 and the loop stops.
     */
    private fun placeDataBits(size: Int, modules: BooleanArray, isFunction: BooleanArray, codewords: ByteArray) {
        val totalBits = codewords.size * 8
        var bitIndex = 0
        var upward = true
        var col = size - 1
        while (col >= 1) {
            if (col == 6) col-- // timing column
            for (vert in 0 until size) {
                val row = if (upward) size - 1 - vert else vert
                for (dc in 0..1) {
                    val index = row * size + (col - dc)
                    if (isFunction[index]) continue
                    // Codeword bits are read most significant first; modules left after all
                    // codeword bits stay light.
                    val dark = if (bitIndex < totalBits) {
                        val byteIdx = bitIndex ushr 3
                        val bitInByte = 7 - (bitIndex and 7)
                        ((codewords[byteIdx].toInt() and 0xFF) ushr bitInByte) and 1 != 0
                    } else {
                        false // remainder bits, standard's filler zeros
                    }
                    modules[index] = dark
                    bitIndex++
                }
            }
            upward = !upward
            col -= 2
        }
    }

    /** Whether the given mask pattern flips the module at (row, col). */
    internal fun maskBit(maskPattern: Int, row: Int, col: Int): Boolean = when (maskPattern) {
        // Example: mask 0 at (3, 5) gives 8 % 2 == 0, so that module is flipped.
        0 -> (row + col) % 2 == 0
        1 -> row % 2 == 0
        2 -> col % 3 == 0
        3 -> (row + col) % 3 == 0
        4 -> (row / 2 + col / 3) % 2 == 0
        5 -> ((row * col) % 2) + ((row * col) % 3) == 0
        6 -> (((row * col) % 2) + ((row * col) % 3)) % 2 == 0
        7 -> (((row + col) % 2) + ((row * col) % 3)) % 2 == 0
        else -> false
    }

    /**
     * Mutates modules in place and leaves reserved modules untouched, so finder, timing and format
     * areas keep their colours.
     */
    private fun applyMask(size: Int, modules: BooleanArray, isFunction: BooleanArray, maskPattern: Int) {
        for (row in 0 until size) {
            for (col in 0 until size) {
                val index = row * size + col
                if (isFunction[index]) continue
                if (maskBit(maskPattern, row, col)) modules[index] = !modules[index]
            }
        }
    }

    /**
     * QR spec's four mask-quality penalty rules (returned sum is minimized over
     * all 8 mask patterns). Rule 3 checks the 11-module finder-like pattern in
     * both orientations (pattern followed or preceded by four light modules).
     */
    private fun computePenaltyScore(size: Int, modules: BooleanArray): Int {
        var score = 0

        // Scans one line through get; each run of five or more equal modules adds 3 plus one per
        // module past five, so a run of 7 adds 5. The last run is closed after the loop.
        fun runPenalty(get: (Int) -> Boolean) {
            var runColor = get(0)
            var runLen = 1
            for (i in 1 until size) {
                val c = get(i)
                if (c == runColor) {
                    runLen++
                } else {
                    if (runLen >= 5) score += 3 + (runLen - 5)
                    runColor = c
                    runLen = 1
                }
            }
            if (runLen >= 5) score += 3 + (runLen - 5)
        }

        // Rule 1: same-color runs >= 5, scored along rows, then along columns.
        for (r in 0 until size) runPenalty { c -> modules[r * size + c] }
        for (c in 0 until size) runPenalty { r -> modules[r * size + c] }

        // Rule 2: 2x2 same-color blocks.
        for (r in 0 until size - 1) {
            for (c in 0 until size - 1) {
                val color = modules[r * size + c]
                if (modules[r * size + c + 1] == color && modules[(r + 1) * size + c] == color &&
                    modules[(r + 1) * size + c + 1] == color
                ) {
                    // Overlapping windows count separately, so a same-coloured 3x2 area scores 3
                    // twice.
                    score += 3
                }
            }
        }

        // Rule 3: finder-like 1:1:3:1:1 patterns flanked by >=4 light modules.
        fun matchesFinderLike(get: (Int) -> Boolean, start: Int): Boolean {
            // Checks one 11-module window: pattern1 is dark, light, three dark, light, dark, then
            // four light; pattern2 is the mirror with the four light modules first.
            val pattern1 = get(start) && !get(start + 1) && get(start + 2) && get(start + 3) && get(start + 4) &&
                !get(start + 5) && get(start + 6) && !get(start + 7) && !get(start + 8) && !get(start + 9) && !get(start + 10)
            val pattern2 = !get(start) && !get(start + 1) && !get(start + 2) && !get(start + 3) && get(start + 4) &&
                !get(start + 5) && get(start + 6) && get(start + 7) && get(start + 8) && !get(start + 9) && get(start + 10)
            return pattern1 || pattern2
        }
        for (r in 0 until size) {
            // Window starts run to size-11 so start + 10 stays inside the line.
            for (c in 0..size - 11) if (matchesFinderLike({ cc -> modules[r * size + cc] }, c)) score += 40
        }
        for (c in 0 until size) {
            for (r in 0..size - 11) if (matchesFinderLike({ rr -> modules[rr * size + c] }, r)) score += 40
        }

        // Rule 4: distance of overall dark-module ratio from 50%.
        var dark = 0
        for (module in modules) if (module) dark++
        val ratioPercent = dark * 100 / (size * size)
        // The percentage is rounded down to a multiple of 5, then 10 points are added per 5-point
        // step away from the 45..50 band. Size 21 with 300 dark: 30000/441 = 68, rounded 65,
        // min(3, 4) = 3, adding 30; with 240 dark: 54, rounded 50, adding 0.
        val prevFive = ratioPercent / 5 * 5
        score += minOf(abs(prevFive - 50) / 5, abs(prevFive - 45) / 5) * 10

        return score
    }

    /** 15-bit format information: EC level L and mask pattern, BCH(15,5) encoded and XOR-masked. */
    internal fun computeFormatBits(maskPattern: Int): Int {
        // The 5 data bits (level then mask) are shifted up 10 places and reduced by the degree-10
        // generator, leaving a 10-bit remainder below them. Mask 0: data 8, remainder 0x3D6,
        // combined 0x23D6, masked result 0x77C4.
        val ecLevelL = 0b01
        val data = (ecLevelL shl 3) or (maskPattern and 7)
        var rem = data shl 10
        for (i in 14 downTo 10) if (((rem ushr i) and 1) != 0) rem = rem xor (0b10100110111 shl (i - 10))
        return ((data shl 10) or rem) xor 0b101010000010010
    }

    /**
     * Index 0 is the least significant bit.
     */
    private fun formatBit(bits: Int, index: Int): Boolean = ((bits ushr index) and 1) != 0

    /**
     * Row 8 columns 0-5, 7, 8 take bits 14..7 and column 8 rows 7, 5..0 take bits 6..0, stepping
     * over the timing module; the second copy puts bits 14..8 up column 8 from the bottom and bits
     * 7..0 along row 8's last eight columns.
     */
    private fun drawFormatBits(size: Int, modules: BooleanArray, formatBits: Int) {
        val firstCopyPositions = intArrayOf(0, 1, 2, 3, 4, 5, 7, 8)
        for (i in firstCopyPositions.indices) modules[8 * size + firstCopyPositions[i]] = formatBit(formatBits, 14 - i)
        val secondColumnPositions = intArrayOf(7, 5, 4, 3, 2, 1, 0)
        for (i in secondColumnPositions.indices) modules[secondColumnPositions[i] * size + 8] = formatBit(formatBits, 6 - i)
        for (i in 0 until 7) modules[(size - 1 - i) * size + 8] = formatBit(formatBits, 14 - i)
        for (i in 0 until 8) modules[8 * size + (size - 8 + i)] = formatBit(formatBits, 7 - i)
        modules[(size - 8) * size + 8] = true // dark module
    }

    /** 18-bit version information, BCH(18,6) encoded; only defined for versions 7 and up. */
    internal fun computeVersionBits(version: Int): Int {
        // The 6-bit version is shifted up 12 places and reduced by the degree-12 generator; the
        // 12-bit remainder fills the low bits, giving 18 bits in all.
        require(version >= 7)
        var rem = version shl 12
        for (i in 17 downTo 12) if (((rem ushr i) and 1) != 0) rem = rem xor (0b1111100100101 shl (i - 12))
        return (version shl 12) or rem
    }

    /**
     * Bit i goes to row size-11 + i%3, column i/3 and to the transposed spot, so bit 0 lands at
     * (size-11, 0) and bit 17 at (size-9, 5).
     */
    private fun drawVersionBits(size: Int, modules: BooleanArray, versionBits: Int) {
        for (i in 0 until 18) {
            val dark = ((versionBits ushr i) and 1) != 0
            val a = size - 11 + i % 3
            val b = i / 3
            modules[a * size + b] = dark
            modules[b * size + a] = dark
        }
    }

    // --- GF(256) with generator polynomial 0x11D ---

    private val GF_EXP = IntArray(512)
    /**
     * GF_EXP[i] is 2 to the power i in this field and GF_LOG its inverse; GF_EXP is doubled so a
     * sum of two logs, at most 508, indexes it without a modulo. GF_LOG[0] holds no logarithm,
     * hence the zero check in gfMul.
     */
    private val GF_LOG = IntArray(256)

    /**
     * Initialisers run in declaration order, so both arrays exist before this block fills them.
     * Doubling x and reducing by 0x11D on overflow past bit 7 visits each nonzero value once over
     * 255 steps.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            GF_EXP[i] = x
            GF_LOG[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        for (i in 255 until 512) GF_EXP[i] = GF_EXP[i - 255]
    }

    /** Multiplication in GF(256) via the log/antilog tables. */
    internal fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        // Example: 2 * 3 = GF_EXP[1 + 25] = 6, since GF_LOG[3] is 25.
        return GF_EXP[GF_LOG[a and 0xFF] + GF_LOG[b and 0xFF]]
    }

    /** Reed-Solomon generator polynomial of the given degree, highest coefficient first. */
    internal fun reedSolomonGenerator(degree: Int): IntArray {
        // Multiplies the factors (x + 2^i) for i = 0..degree-1, addition being XOR; degree 2
        // traces to [1, 3, 2], and the result has degree + 1 coefficients with leading 1.
        var poly = intArrayOf(1)
        for (i in 0 until degree) {
            val factor = intArrayOf(1, GF_EXP[i])
            val merged = IntArray(poly.size + 1)
            for (j in poly.indices) {
                merged[j] = merged[j] xor poly[j]
                merged[j + 1] = merged[j + 1] xor gfMul(poly[j], factor[1])
            }
            poly = merged
        }
        return poly
    }

    /**
     * Divides the block, shifted up by degree, by the generator as a shift register: each byte
     * XORs into the leading remainder term, the register shifts left, and that factor times the
     * generator (leading 1 skipped) is folded in. Returns degree check bytes, highest term first;
     * degree must be at least 1.
     */
    internal fun reedSolomonRemainder(data: ByteArray, degree: Int): ByteArray {
        val gen = reedSolomonGenerator(degree)
        val result = IntArray(degree)
        for (b in data) {
            val factor = (b.toInt() and 0xFF) xor result[0]
            System.arraycopy(result, 1, result, 0, degree - 1)
            result[degree - 1] = 0
            if (factor != 0) {
                for (i in 0 until degree) result[i] = result[i] xor gfMul(gen[i + 1], factor)
            }
        }
        return ByteArray(degree) { result[it].toByte() }
    }
}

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
    // Encoding reruns only when data changes. Blank input falls back to a fixed placeholder
    // payload, and a payload that throws is retried with its first 400 characters.
    val matrix = remember(data) {
        val payload = data.ifBlank { "meu-card://1/EMPTY" }
        try {
            QrCodeGenerator.encode(payload)
        } catch (_: IllegalArgumentException) {
            QrCodeGenerator.encode(payload.take(400))
        }
    }
    // The 8 dp padding lies inside the clipped background; the drawn quiet border adds to it.
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(radius))
            .background(background)
            .padding(8.dp)
            .semantics { this.contentDescription = contentDescription },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Two light modules on each side, so version 1 spans 25 cells; on a 250-pixel square
            // each cell is 10 pixels.
            val quiet = 2
            val n = matrix.size + quiet * 2
            val cell = min(size.width, size.height) / n.toFloat()
            // Each dark square is 0.45 px larger than its cell, so neighbouring dark squares
            // overlap instead of leaving thin seams.
            val cellSize = Size(cell + 0.45f, cell + 0.45f)
            val mapSize = n * cell
            // Centres the grid along the longer axis when the canvas is not square.
            val offsetX = (size.width - mapSize) / 2f
            val offsetY = (size.height - mapSize) / 2f
            // The full background is painted first, so only true matrix entries need drawing in
            // color.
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
