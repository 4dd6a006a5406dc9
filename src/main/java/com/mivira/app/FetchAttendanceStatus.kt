/*
 * Fetches the current attendance status for a class on the IO dispatcher. It returns null for HTTP
 * or network failures and throws AuthExpiredException for auth errors.
 */
package com.mivira.app

import com.mivira.app.models.AttendanceStatus
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ApiClient"

suspend fun ApiClient.fetchAttendanceStatus(token: String, classId: Long): AttendanceStatus? {
    return withContext(Dispatchers.IO) {
        try {
            val response = service.getAttendanceStatus("Bearer $token", classId)
            if (response.isSuccessful) {
                // A missing body is passed through as null, so callers cannot tell it apart from a
                // failed request.
                response.body()
            } else {
                val errorText = try {
                    // The error text is capped at 1000 characters before logging and the auth
                    // check, and "unreadable" is substituted if reading the body throws.
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }
                AppLog.e(TAG, "fetchAttendanceStatus HTTP ${response.code()} classId=$classId err=$errorText")
                if (ApiClient.isAuthError(response.code(), errorText)) {
                    throw AuthExpiredException(errorText ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e(TAG, "fetchAttendanceStatus exception", e)
            null
        }
    }
}
