/*
 * Four sensitivity tiers, each with a lowercase wireName; ordinals rise from PUBLIC to SECRET.
 */
package com.milezo.app.core

enum class SensitivityTier(val wireName: String) {
    PUBLIC("public"),
    PERSONAL("personal"),
    PRIVATE("private"),
    SECRET("secret")
}
