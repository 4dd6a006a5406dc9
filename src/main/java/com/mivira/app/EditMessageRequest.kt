/*
 * Sends new text for a message id and returns whether the HTTP response succeeded. It logs the
 * outcome, and any exception returns false.
 */
package com.mivira.app

import com.mivira.app.utils.AppLog

class EditMessageRequest(private val token: String, private val messageId: Long, private val newText: String) {
    suspend fun invoke(): Boolean {
        return try {
            val resp = ApiClient.service.editMessage("Bearer $token", messageId, newText)
            if (!resp.isSuccessful) {
                val code = resp.code()
                // The error body is truncated to 500 characters. If reading it throws, the outer
                // catch returns false.
                val raw = resp.errorBody()?.string()?.take(500)
                AppLog.e("ApiClient", "editMessage failed code=${code} err=${raw}")
            } else {
                AppLog.d("ApiClient", "editMessage success id=${messageId}")
            }
            resp.isSuccessful
        } catch (e: Exception) { AppLog.e("ApiClient", "editMessage exception", e); false }
    }
}
