/*
 * Loads dashboard data on the IO dispatcher and returns null on any HTTP error or exception, auth
 * errors included, without logging.
 */
package com.mivira.app

import com.mivira.app.models.DashboardData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.fetchDashboardData(token: String): DashboardData? = withContext(Dispatchers.IO) {
        try {
            val response = service.getDashboardData("Bearer $token")
            if (response.isSuccessful) response.body()
            else null
        } catch (e: Exception) {
            null
        }
    }
