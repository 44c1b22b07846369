package com.milezo.app.ui.components

/**
 * Result of encoding a QR symbol.
 *
 * Stored as a row-major [BooleanArray] of length [size] * [size], where
 * `true` means a black module and `false` a white module.
 */
data class QrMatrix(
    val version: Int,
    val size: Int,
    val maskPattern: Int,
    val modules: BooleanArray,
) {
    /**
     * Returns the module value at ([row], [col]). `true` denotes a black
     * module. Coordinates outside the matrix range raise an
     * [IllegalArgumentException].
     */
    operator fun get(row: Int, col: Int): Boolean {
        // Row-major index: with size 21, (1, 0) maps to element 21.
        require(row in 0 until size && col in 0 until size) { "Coordinate ($row, $col) out of bounds for QR size $size" }
        return modules[row * size + col]
    }

    /**
     * Arrays compare by identity, so the generated data-class equality is replaced with a content
     * comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QrMatrix) return false
        return version == other.version &&
            size == other.size &&
            maskPattern == other.maskPattern &&
            modules.contentEquals(other.modules)
    }

    /**
     * Uses contentHashCode so equal matrices hash alike.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + size
        result = 31 * result + maskPattern
        result = 31 * result + modules.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Prints module values rather than the array reference.
        return "QrMatrix(version=$version, size=$size, maskPattern=$maskPattern, modules=${modules.contentToString()})"
    }
}
