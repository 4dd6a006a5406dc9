/*
 * Deletes a message by id and returns true only for a successful HTTP response. Any exception
 * yields false.
 */
package com.mivira.app

class DeleteMessageRequest(private val token: String, private val messageId: Long) {
    suspend fun invoke(): Boolean {
        return try {
            val resp = ApiClient.service.deleteMessage("Bearer $token", messageId)
            resp.isSuccessful
        } catch (e: Exception) { false }
    }
}
