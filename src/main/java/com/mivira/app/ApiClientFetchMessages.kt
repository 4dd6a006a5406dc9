/*
 * Fetches a class's chat messages after afterId on the IO dispatcher, logging the counts of
 * messages and deleted ids. An auth error rethrows AuthExpiredException to the caller, and any
 * other failure is logged and returns null.
 */
package com.mivira.app

import com.mivira.app.models.ChatSyncResponse
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.fetchMessages(token: String, classId: Long, afterId: Long): ChatSyncResponse? = withContext(Dispatchers.IO) {
        try {
            val response = service.getMessages("Bearer $token", classId, afterId)
            if (response.isSuccessful) {
                // Unlike the score fetches, a success with an empty body returns null, so callers
                // can't tell it apart from a failure.
                val body = response.body()
                AppLog.d("ApiClient", "fetchMessages success messages=${body?.messages?.size} deleted=${body?.allDeletedIds?.size} classId=$classId afterId=$afterId")
                body
            } else {
                // The error text here is capped at 500 characters.
                val err = try { response.errorBody()?.string()?.take(500) } catch (e: Exception) { "unreadable" }
                AppLog.e("ApiClient", "fetchMessages failed code=${response.code()} err=$err")
                if (ApiClient.isAuthError(response.code(), err)) {
                    throw AuthExpiredException(err ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchMessages exception", e)
            null
        }
    }
