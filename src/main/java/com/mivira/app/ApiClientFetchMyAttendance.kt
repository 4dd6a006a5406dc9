/*
 * Fetches the caller's attendance for one class with a bearer token: success gives a list (empty
 * if the body is null), while HTTP errors and other exceptions give null.
 */
package com.mivira.app

import com.mivira.app.models.MyAttendance
import com.mivira.app.utils.AppLog

suspend fun fetchMyAttendance(token: String, classId: Long): List<MyAttendance>? {
    return try {
        val response = ApiClient.service.getMyAttendance("Bearer $token", classId)
        if (response.isSuccessful) {
            val list = response.body() ?: emptyList()
            AppLog.d("ApiClient", "fetchMyAttendance size=${list.size} classId=$classId")
            list
        } else {
            val code = response.code()
            // The error body is capped at 1000 characters, and a failed read falls back to
            // "unreadable".
            val err  = try { response.errorBody()?.string()?.take(1000) } catch (_: Exception) { "unreadable" }
            AppLog.e("ApiClient", "fetchMyAttendance HTTP $code classId=$classId err=$err")
            if (ApiClient.isAuthError(code, err)) throw AuthExpiredException(err ?: "Expired token")
            null
        }
    } catch (e: AuthExpiredException) { throw e } catch (e: Exception) {
        AppLog.e("ApiClient", "fetchMyAttendance exception", e); null
    }
}
