/*
 * Holds the product's shared easing curve and spring specs. Dp springs animate sizes or offsets,
 * and Float springs animate scalar values.
 */
package com.milezo.app.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

/**
 * Product-level motion constants.
 */
object MeuMotionSpecs {
  /**
   * Both control points have y equal to 1, so the curve rises steeply and then settles gently.
   */
  val entranceEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

  val dockSpring: SpringSpec<Dp> = spring<Dp>(
    dampingRatio = 0.78f,
    stiffness = 420f
  )

  val pillSpring: SpringSpec<Dp> = spring<Dp>(
    dampingRatio = 0.8f,
    stiffness = 460f
  )

  val iconPopSpring: SpringSpec<Float> = spring<Float>(
    dampingRatio = 0.62f,
    stiffness = 520f
  )

  /**
   * At 260, this is the lowest stiffness here, so it is the slowest spring.
   */
  val cardFlipSpring: SpringSpec<Float> = spring<Float>(
    dampingRatio = 0.72f,
    stiffness = 260f
  )

  val progressSpring: SpringSpec<Float> = spring<Float>(
    dampingRatio = 0.82f,
    stiffness = 340f
  )

  /**
   * At 0.48, this is the lowest damping ratio here, so it overshoots and bounces the most.
   */
  val checkBounceSpring: SpringSpec<Float> = spring<Float>(
    dampingRatio = 0.48f,
    stiffness = 580f
  )

  val subtlePressSpring: SpringSpec<Float> = spring<Float>(
    dampingRatio = 0.75f,
    stiffness = 620f
  )
}
