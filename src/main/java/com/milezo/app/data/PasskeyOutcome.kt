/*
 * Represents an operation's result as exactly one of three cases: a value, a failure with message
 * and code, or a cancellation.
 */
package com.milezo.app.data

/**
 * Because T is declared out and the non-success cases extend PasskeyOutcome<Nothing>, Failure and
 * Canceled can be returned wherever any PasskeyOutcome<T> is expected.
 */
sealed class PasskeyOutcome<out T> {
    data class Success<T>(val data: T) : PasskeyOutcome<T>()
    /**
     * statusCode is 0 unless the caller supplies one.
     */
    data class Failure(val message: String, val statusCode: Int = 0) : PasskeyOutcome<Nothing>()
    data class Canceled(val message: String) : PasskeyOutcome<Nothing>()
}
