/*
 * Sends a text chat message with a bearer token and returns the created ChatMessage, or null on an
 * error response or any thrown exception.
 */
package com.mivira.app

import com.mivira.app.models.ChatMessage

internal suspend fun sendMessageRequest(
    token: String,
    classId: Long,
    message: String,
    replyTo: Long?
): ChatMessage? {
    return try {
        val resp = ApiClient.service.sendMessage(
            authHeader = "Bearer $token", classId = classId,
            message = message, replyTo = replyTo
        )
        if (resp.isSuccessful) resp.body() else null
    } catch (e: Exception) { null }
}
