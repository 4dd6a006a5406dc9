/*
 * Fetches the books for a token and device id; a null success body becomes an empty list, and HTTP
 * errors or any exception are logged and return null.
 */
package com.mivira.app

import com.mivira.app.books.MyBook
import com.mivira.app.utils.AppLog

suspend fun fetchMyBooks(token: String, deviceId: String): List<MyBook>? {
    return try {
        val response = ApiClient.service.getMyBooks("Bearer $token", deviceId)
        if (response.isSuccessful) {
            response.body() ?: emptyList()
        } else {
            AppLog.e("ApiClient", "fetchMyBooks HTTP ${response.code()}")
            null
        }
    } catch (e: Exception) {
        AppLog.e("ApiClient", "fetchMyBooks exception", e)
        null
    }
}
