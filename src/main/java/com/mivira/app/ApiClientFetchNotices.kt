/*
 * Fetches notices with a bearer token; errors, exceptions and a null body all return null,
 * unlogged.
 */
package com.mivira.app

import com.mivira.app.models.Notice

suspend fun fetchNotices(token: String): List<Notice>? {
    return try {
        val response = ApiClient.service.getNotices("Bearer $token")
        if (response.isSuccessful) response.body() else null
    } catch (e: Exception) { null }
}
