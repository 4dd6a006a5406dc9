/*
 * Turns the per-student attendance map into a JSON string and sends it for one class on the IO
 * dispatcher. The outcome comes back as true, false, or one of the two exceptions named above. For
 * example, a map of 12L to "x" becomes the object {"12":"x"}.
 */
package com.mivira.app

import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends attendance for a class. HTTP 409 is surfaced as [AttendanceLockedException],
 * auth failures as [AuthExpiredException], and other failures as false.
 */
suspend fun saveAttendance(att: Map<Long, String>, classId: Long, token: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val attJson = ApiClient.customGson.toJson(att.entries.associate { it.key.toString() to it.value })
        AppLog.d("ApiClient", "saveAttendance classId=$classId count=${att.size}")
        val response = ApiClient.service.saveAttendance("Bearer $token", classId, attJson)
        if (response.isSuccessful) true
        else {
            val err = runCatching { response.errorBody()?.string()?.take(1000) }.getOrDefault("unreadable")
            AppLog.e("ApiClient", "saveAttendance HTTP ${response.code()} err=$err")
            // The 409 check runs before isAuthError, so a 409 is always reported as locked, even
            // if its body would also look like an auth failure.
            if (response.code() == 409) throw AttendanceLockedException(err ?: "Already recorded")
            if (ApiClient.isAuthError(response.code(), err)) throw AuthExpiredException(err ?: "Expired token")
            false
        }
    } catch (e: AttendanceLockedException) {
        throw e
    } catch (e: AuthExpiredException) {
        throw e
    } catch (e: Exception) {
        AppLog.e("ApiClient", "saveAttendance exception", e)
        false
    }
}
