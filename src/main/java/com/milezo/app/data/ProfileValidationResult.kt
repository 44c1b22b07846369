/*
 * Holds one optional error message per profile form field; a null field means no error for it, and
 * isValid is true only when all five are null.
 */
package com.milezo.app.data

data class ProfileValidationResult(
    val fullNameError: String? = null,
    val handleError: String? = null,
    val roleError: String? = null,
    val cityError: String? = null,
    val bioError: String? = null
) {
    val isValid: Boolean
        get() = fullNameError == null &&
            handleError == null &&
            roleError == null &&
            cityError == null &&
            bioError == null

    /**
     * Checks fields in a fixed order (full name, handle, role, city, bio); with only cityError and
     * bioError set, it returns cityError.
     */
    val firstError: String?
        get() = fullNameError ?: handleError ?: roleError ?: cityError ?: bioError
}
