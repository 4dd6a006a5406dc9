/*
 * Activates a book license by sending the bearer token, QR token and device id, and returns the
 * parsed BookActivation on success. It returns null on network, HTTP or parsing failures. Auth
 * problems instead surface as AuthExpiredException.
 */
package com.mivira.app

import com.mivira.app.books.BookActivation
import com.mivira.app.utils.AppLog

class ActivateBookRequest(private val token: String, private val qrToken: String, private val deviceId: String) {
    suspend fun invoke(): BookActivation? {
        val resp = try {
            ApiClient.service.activateBookLicense("Bearer $token", qrToken, deviceId)
        } catch (e: AuthExpiredException) {
            // This catch comes before the generic one so that an expired session reaches the
            // caller instead of becoming a null result.
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "activateBook exception", e)
            return null
        }
        try {
            if (resp.isSuccessful) {
                return resp.body()
            }
            // The error body is capped at 1000 characters. If reading it fails, "unreadable" is
            // logged and the flow continues.
            val raw = try { resp.errorBody()?.string()?.take(1000) } catch (e: Exception) { "unreadable" }
            AppLog.e("ApiClient", "activateBook HTTP ${resp.code()} err=$raw")
            // If raw is null, the exception message falls back to "Expired token".
            if (ApiClient.isAuthError(resp.code(), raw)) throw AuthExpiredException(raw ?: "Expired token")
            return null
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "activateBook exception", e)
            return null
        }
    }
}
