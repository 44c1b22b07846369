/*
 * Resumes the waiting biometric gate as Canceled when the prompt's dialog button is clicked,
 * whatever the button index.
 */
package com.milezo.app.data

import android.content.DialogInterface
import com.milezo.app.data.MeuPasskeyManager.BiometricGateResult
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Dialog click handler of the biometric prompt; resumes as [BiometricGateResult.Canceled]. */
internal class CancelClickListener(
    private val cont: CancellableContinuation<BiometricGateResult>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // If the gate has already resumed or was cancelled, a click does nothing.
        if (cont.isActive) cont.resume(BiometricGateResult.Canceled("Verification canceled."))
    }
}
