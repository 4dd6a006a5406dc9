/*
 * Fetches daily scores, passing limit straight to the service. Success returns the list, or an
 * empty one for a null body; other failures return null, except auth errors, which throw
 * AuthExpiredException.
 */
package com.mivira.app

import com.mivira.app.models.MyDailyScore
import com.mivira.app.utils.AppLog

suspend fun fetchMyDailyScores(token: String, limit: Int): List<MyDailyScore>? {
    return try {
        val response = ApiClient.service.getMyDailyScores("Bearer $token", limit)
        if (response.isSuccessful) {
            val list = response.body() ?: emptyList()
            AppLog.d("ApiClient", "fetchMyDailyScores size=${list.size}")
            list
        } else {
            val code = response.code()
            // Only the first 1000 characters are kept for both the log and the auth check.
            val err = try { response.errorBody()?.string()?.take(1000) } catch (_: Exception) { "unreadable" }
            AppLog.e("ApiClient", "fetchMyDailyScores HTTP $code err=$err")
            if (ApiClient.isAuthError(code, err)) throw AuthExpiredException(err ?: "Expired token")
            null
        }
    } catch (e: AuthExpiredException) {
        throw e
    } catch (e: Exception) {
        AppLog.e("ApiClient", "fetchMyDailyScores exception", e)
        null
    }
}
