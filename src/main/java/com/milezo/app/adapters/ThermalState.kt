/*
 * Thermal levels, declared so their ordinals rise from NOMINAL to CRITICAL.
 */
package com.milezo.app.adapters

enum class ThermalState { NOMINAL, MODERATE, SEVERE, CRITICAL }
