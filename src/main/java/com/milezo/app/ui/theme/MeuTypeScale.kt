/*
 * Holds the app's text styles as default constructor values, so callers can build one instance and
 * use copy() to replace single styles. Display and headline styles use frauncesFamily at Normal
 * weight, with negative letter spacing that shrinks as size drops, from -0.8sp at 40sp to -0.28sp
 * at 28sp. Title and label styles use hankenGroteskFamily at SemiBold, and body styles use it at
 * Normal. The two mono styles use geistMonoFamily with the "tnum" feature, so every digit takes
 * the same width and numbers line up in columns. The alias getters at the end are computed on each
 * read, so they always follow the instance's current styles: copy(bodyM = x).body returns x.
 */
package com.milezo.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The Meu type scale.
 */
data class MeuTypeScale(
    val displayM: TextStyle = TextStyle(
        fontFamily = frauncesFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 40.sp,
        lineHeight = 44.sp,
        letterSpacing = (-0.8).sp,
    ),
    val headlineL: TextStyle = TextStyle(
        fontFamily = frauncesFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 34.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.5).sp,
    ),
    val headlineM: TextStyle = TextStyle(
        fontFamily = frauncesFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.28).sp,
    ),
    val titleL: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.26).sp,
    ),
    val titleM: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 24.sp,
        letterSpacing = (-0.1).sp,
    ),
    val titleS: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    val bodyL: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp,
        lineHeight = 25.sp,
    ),
    val bodyM: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    val bodyS: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    ),
    val labelL: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
    ),
    val labelM: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    ),
    val labelS: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.2.sp,
    ),
    val overline: TextStyle = TextStyle(
        fontFamily = hankenGroteskFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        letterSpacing = 1.0.sp,
    ),
    val monoM: TextStyle = TextStyle(
        fontFamily = geistMonoFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontFeatureSettings = "tnum",
    ),
    val monoS: TextStyle = TextStyle(
        fontFamily = geistMonoFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontFeatureSettings = "tnum",
    ),
) {
    // Names the screens read for styles above.
    val body: TextStyle get() = bodyM
    // tile resolves to titleS, which is 16sp SemiBold over 22sp lines, so replacing titleS through
    // copy() changes tile as well.
    val tile: TextStyle get() = titleS
    // stackTitle reads titleM, which is 18sp over 24sp lines; as a getter rather than a
    // constructor property, it takes no part in equals, hashCode or copy.
    val stackTitle: TextStyle get() = titleM
}
