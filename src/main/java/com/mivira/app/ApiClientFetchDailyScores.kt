/*
 * Fetches one class's daily scores for a given date on the IO dispatcher. A successful call
 * returns the list, an auth error rethrows AuthExpiredException to the caller, and any other HTTP
 * error or exception is logged and returns null.
 */
package com.mivira.app

import com.mivira.app.models.DailyScore
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.fetchDailyScores(token: String, classId: Long, date: String): List<DailyScore>? = withContext(Dispatchers.IO) {
        try {
            val response = service.getDailyScores("Bearer $token", classId, date)
            if (response.isSuccessful) {
                // A success with no body becomes an empty list, so null from this function only
                // means failure.
                val body = response.body() ?: emptyList()
                AppLog.d("ApiClient", "fetchDailyScores size=${body.size} classId=$classId date=$date")
                body
            } else {
                // The error text is capped at 1000 characters, and if reading it throws, the log
                // shows "unreadable" instead.
                val err = try { response.errorBody()?.string()?.take(1000) } catch (e: Exception) { "unreadable" }
                AppLog.e("ApiClient", "fetchDailyScores HTTP ${response.code()} classId=$classId date=$date err=$err")
                if (ApiClient.isAuthError(response.code(), err)) {
                    throw AuthExpiredException(err ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            // Auth failures reach the caller; everything else is logged and yields null
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchDailyScores exception", e)
            null
        }
    }
