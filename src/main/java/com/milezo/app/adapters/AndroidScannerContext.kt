/*
 * Two contexts in which the scanner can be opened.
 */
package com.milezo.app.adapters

enum class AndroidScannerContext {
    GENERAL_SCANNER,
    LINKED_DEVICES_POST_BIOMETRIC
}
