/*
 * Fetches the full report card for one class; a non-success status or any exception is logged and
 * returns null, as does a null body.
 */
package com.mivira.app

import com.mivira.app.models.FullReportCard
import com.mivira.app.utils.AppLog

suspend fun fetchReportCard(token: String, classId: Long): FullReportCard? {
    return try {
        val response = ApiClient.service.getReportCard("Bearer $token", classId)
        if (response.isSuccessful) response.body()
        else { AppLog.e("ApiClient", "fetchReportCard error: ${response.code()}"); null }
    } catch (e: Exception) { AppLog.e("ApiClient", "fetchReportCard exception", e); null }
}
