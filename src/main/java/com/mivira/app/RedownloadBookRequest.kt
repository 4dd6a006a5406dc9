package com.mivira.app

import com.mivira.app.books.BookActivation
import com.mivira.app.utils.AppLog

/**
 * Requests a fresh activation for a book. Returns null on failure and throws
 * [AuthExpiredException] when the server rejects the session.
 */
suspend fun redownloadBookRequest(token: String, bookId: String, deviceId: String): BookActivation? {
    return try {
        val response = ApiClient.service.redownloadBook("Bearer $token", bookId, deviceId)
        if (response.isSuccessful) {
            response.body()
        } else {
            AppLog.e("ApiClient", "redownloadBook HTTP ${response.code()}")
            // Only 401/403 responses are checked for an expired session.
            if (response.code() == 401 || response.code() == 403) {
                // An unreadable error body becomes an empty string, which is still passed to the
                // auth check.
                val errBody = try {
                    response.errorBody()?.string()
                } catch (_: Exception) {
                    ""
                } ?: ""
                if (ApiClient.isAuthError(response.code(), errBody)) {
                    throw AuthExpiredException(errBody)
                }
            }
            null
        }
    } catch (e: AuthExpiredException) {
        throw e
    } catch (e: Exception) {
        AppLog.e("ApiClient", "redownloadBook exception", e)
        null
    }
}
