/*
 * Fetches a class's full daily score history on the IO dispatcher, with the same result rules as
 * the single-date fetch. The result is a list on success, AuthExpiredException on auth errors, and
 * a logged null otherwise.
 */
package com.mivira.app

import com.mivira.app.models.DailyScore
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.fetchDailyScoresHistory(token: String, classId: Long): List<DailyScore>? = withContext(Dispatchers.IO) {
        try {
            val response = service.getDailyScoresHistory("Bearer $token", classId)
            if (response.isSuccessful) {
                // An empty body yields an empty list rather than null, keeping null for failures.
                val body = response.body() ?: emptyList()
                AppLog.d("ApiClient", "fetchDailyScoresHistory size=${body.size} classId=$classId")
                body
            } else {
                val err = try { response.errorBody()?.string()?.take(1000) } catch (e: Exception) { "unreadable" }
                AppLog.e("ApiClient", "fetchDailyScoresHistory HTTP ${response.code()} classId=$classId err=$err")
                // The status code and the trimmed error text together decide whether the token
                // counts as expired.
                if (ApiClient.isAuthError(response.code(), err)) {
                    throw AuthExpiredException(err ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchDailyScoresHistory exception", e)
            null
        }
    }
