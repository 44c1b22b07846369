/*
 * Suspends while the ring animates from its current value to 1 over 880 ms with SonarOutEasing.
 */
package com.milezo.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun PeopleScreenQuakeSonarRing(ring: Animatable<Float, AnimationVector1D>) {
    ring.animateTo(1f, tween<Float>(880, easing = SonarOutEasing))
}
