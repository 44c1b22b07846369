/*
 * Sends the message and the repository's current state to the remote model.
 */
package com.milezo.app.data

internal suspend fun processMessageRemoteReply(clean: String, repo: MeuRepository): AssistantReply? =
    MeuAssistantEngine.callRemoteLlm(clean, repo.state.value)
