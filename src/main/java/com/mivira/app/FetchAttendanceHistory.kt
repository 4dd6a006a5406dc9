/*
 * Fetches a class's attendance history on the IO dispatcher. It returns a list on success and null
 * on any non-auth failure. It throws AuthExpiredException when ApiClient.isAuthError flags the
 * response, so callers can re-authenticate.
 */
package com.mivira.app

import com.mivira.app.models.AttendanceDay
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ApiClient"

suspend fun ApiClient.fetchAttendanceHistory(token: String, classId: Long): List<AttendanceDay>? {
    return withContext(Dispatchers.IO) {
        try {
            val response = service.getAttendanceHistory("Bearer $token", classId)
            if (response.isSuccessful) {
                // A successful response with no body yields an empty list, so a null result from
                // this function only ever signals a failure.
                val days = response.body() ?: emptyList()
                AppLog.d(TAG, "fetchAttendanceHistory size=${days.size} classId=$classId")
                days
            } else {
                val errorText = try {
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }
                AppLog.e(TAG, "fetchAttendanceHistory HTTP ${response.code()} classId=$classId err=$errorText")
                if (ApiClient.isAuthError(response.code(), errorText)) {
                    throw AuthExpiredException(errorText ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            // Rethrown ahead of the generic catch, which would otherwise turn an expired token
            // into a plain null.
            throw e
        } catch (e: Exception) {
            AppLog.e(TAG, "fetchAttendanceHistory exception", e)
            null
        }
    }
}
