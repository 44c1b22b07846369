package com.milezo.app.data

import android.os.CancellationSignal

/** Cancel the in-flight system biometric prompt when the awaiting coroutine is cancelled. */
internal class BiometricCancelHandler(private val cancellationSignal: CancellationSignal) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Cancels the prompt whatever the cause, including a null cause.
        cancellationSignal.cancel()
    }
}
