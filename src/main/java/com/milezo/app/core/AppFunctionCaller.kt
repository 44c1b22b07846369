package com.milezo.app.core

/**
 * The caller of an external AppFunction request. The agent label defaults to the caller package.
 */
data class AppFunctionCaller(
    val callerPackage: String,
    val agentLabel: String = callerPackage,
)
