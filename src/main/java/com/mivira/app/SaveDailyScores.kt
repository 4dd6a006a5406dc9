/*
 * Encodes daily skill scores as a JSON array with one object per student, then posts it for one
 * class and date on the IO dispatcher. On success it returns the parsed result body. HTTP and
 * network failures return null, and only an isAuthError match throws AuthExpiredException.
 */
package com.mivira.app

import com.mivira.app.models.DailyScoreItem
import com.mivira.app.models.SaveDailyScoresResult
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDailyScores(
    items: List<DailyScoreItem>,
    classId: Long,
    date: String,
    token: String,
): SaveDailyScoresResult? = withContext(Dispatchers.IO) {
    try {
        val body = ApiClient.customGson.toJson(
            items.map {
                // Each item becomes an object with five keys, and its score fields are passed
                // through unchanged.
                mapOf(
                    "student_id" to it.studentId,
                    "reading"    to it.reading,
                    "listening"  to it.listening,
                    "writing"    to it.writing,
                    "speaking"   to it.speaking,
                )
            }
        )
        AppLog.d("ApiClient", "saveDailyScores classId=$classId date=$date count=${items.size}")
        val response = ApiClient.service.saveDailyScores("Bearer $token", classId, date, body)
        if (response.isSuccessful) {
            val r = response.body()
            AppLog.d("ApiClient", "saveDailyScores saved=${r?.saved} skipped=${r?.skipped?.size}")
            // A successful response with no body also returns null, so null alone does not tell a
            // failure from an empty success.
            r
        }
        else {
            // If reading the error body throws, err becomes "unreadable". If there is no error
            // body, err is null and the exception uses its fallback text.
            val err = runCatching { response.errorBody()?.string()?.take(1000) }.getOrDefault("unreadable")
            AppLog.e("ApiClient", "saveDailyScores HTTP ${response.code()} err=$err")
            if (ApiClient.isAuthError(response.code(), err)) throw AuthExpiredException(err ?: "Expired token")
            null
        }
    } catch (e: AuthExpiredException) {
        throw e
    } catch (e: Exception) {
        AppLog.e("ApiClient", "saveDailyScores exception", e)
        null
    }
}
