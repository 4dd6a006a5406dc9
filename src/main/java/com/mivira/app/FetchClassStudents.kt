/*
 * Fetches a class's student roster and accepts the JSON either as a bare array or as an object
 * wrapping the array under one of several keys. Parsing runs on the IO dispatcher through
 * customGson. A malformed or unrecognised body yields an empty list, HTTP and network failures
 * yield null, and auth errors throw AuthExpiredException.
 */
package com.mivira.app

import com.google.gson.reflect.TypeToken
import com.mivira.app.models.ClassStudent
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "ApiClient"

suspend fun ApiClient.fetchClassStudents(token: String, classId: Long): List<ClassStudent>? {
    return withContext(Dispatchers.IO) {
        try {
            val response = service.getClassStudents("Bearer $token", classId)
            if (response.isSuccessful) {
                val root = response.body()
                // A null body or a JSON null literal is treated as having no students rather than
                // as a failure.
                if (root == null || root.isJsonNull) {
                    emptyList()
                } else {
                    // TypeToken keeps the List element type, which a plain class literal would
                    // lose to erasure.
                    val type = object : TypeToken<List<ClassStudent>>() {}.type
                    val list = try {
                        when {
                            // If Gson returns null here, the !! throws and the catch below turns
                            // that into an empty list.
                            root.isJsonArray -> customGson.fromJson<List<ClassStudent>>(root, type)!!
                            root.isJsonObject -> {
                                // The list may be wrapped in an object under one of several keys
                                val obj = root.asJsonObject
                                val keys = listOf("students", "data", "items", "result", "results")
                                var found: List<ClassStudent>? = null
                                // Keys are tried in order, and the first value that is an array
                                // and parses wins. For example, {"students":{...},"data":[...]}
                                // skips students because it is not an array and reads data. A key
                                // whose array fails to parse falls through to the next key.
                                for (key in keys) {
                                    if (obj.has(key) && obj.get(key).isJsonArray) {
                                        found = try {
                                            customGson.fromJson<List<ClassStudent>>(obj.get(key), type)
                                        } catch (_: Exception) {
                                            null
                                        }
                                        if (found != null) break
                                    }
                                }
                                found ?: emptyList<ClassStudent>()
                            }
                            else -> emptyList<ClassStudent>()
                        }
                    } catch (e: Exception) {
                        // Any parse error degrades to an empty list, so null stays reserved for
                        // transport and HTTP failures.
                        AppLog.e(TAG, "fetchClassStudents parse failed", e)
                        emptyList<ClassStudent>()
                    }
                    AppLog.d(TAG, "fetchClassStudents parsed=${list.size} classId=$classId")
                    list
                }
            } else {
                val errorText = try {
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }
                AppLog.e(TAG, "fetchClassStudents HTTP ${response.code()} classId=$classId err=$errorText")
                if (ApiClient.isAuthError(response.code(), errorText)) {
                    throw AuthExpiredException(errorText ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e(TAG, "fetchClassStudents exception", e)
            null
        }
    }
}
