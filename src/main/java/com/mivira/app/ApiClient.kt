package com.mivira.app

import com.mivira.app.models.Course
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {
    private val service: ApiService =
        RetrofitClient.instance.create(ApiService::class.java)

    /**
     * Returns null on a non-auth HTTP error or any exception, an empty list when a successful
     * response has no body or a JSON null, and throws AuthExpiredException when isAuthError
     * matches.
     */
    suspend fun fetchStudentCourses(token: String): List<Course>? = withContext(Dispatchers.IO) {
        try {
            val response = service.getStudentCourses("Bearer $token")
            if (response.isSuccessful) {
                val body = response.body()
                if (body == null || body.isJsonNull) {
                    AppLog.e("ApiClient", "fetchStudentCourses empty body")
                    emptyList()
                } else {
                    parseCoursesFlexible(body).also {
                        // Only the first 500 chars of the raw JSON are logged.
                        AppLog.d("ApiClient", "fetchStudentCourses parsed=${it.size} raw=${body.toString().take(500)}")
                    }
                }
            } else {
                // Reading the error body can throw; the text then becomes "unreadable", which
                // isAuthError also receives. Capped at 1000 chars to bound log size.
                val deviceRestriction = try {
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }

                AppLog.e("ApiClient", "fetchStudentCourses HTTP ${response.code()} err=$deviceRestriction")

                if (isAuthError(response.code(), deviceRestriction)) {
                    throw AuthExpiredException(deviceRestriction ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchStudentCourses exception", e)
            null
        }
    }

    suspend fun fetchTeacherCourses(token: String): List<Course>? = withContext(Dispatchers.IO) {
        try {
            val response = service.getTeacherCourses("Bearer $token")
            if (response.isSuccessful) {
                val body = response.body()
                if (body == null || body.isJsonNull) {
                    AppLog.w("ApiClient", "fetchTeacherCourses empty body")
                    emptyList()
                } else {
                    parseCoursesFlexible(body).also {
                        AppLog.d("ApiClient", "fetchTeacherCourses parsed=${it.size} raw=${body.toString().take(500)}")
                    }
                }
            } else {
                val deviceRestriction = try {
                    response.errorBody()?.string()?.take(1000)
                } catch (_: Exception) {
                    "unreadable"
                }

                AppLog.w("ApiClient", "fetchTeacherCourses HTTP ${response.code()} err=$deviceRestriction")

                if (isAuthError(response.code(), deviceRestriction)) {
                    throw AuthExpiredException(deviceRestriction ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "fetchTeacherCourses exception", e)
            null
        }
    }

    suspend fun fetchTeacherLibraryAccess(token: String): Boolean? = withContext(Dispatchers.IO) {
        try {
            val response = service.getTeacherLibraryAccess("Bearer $token")
            if (response.isSuccessful) {
                // Null both when the body is missing and when allowed is null, so callers cannot
                // tell this from a failed request.
                response.body()?.allowed
            } else {
                // Here a failed read yields an empty string rather than "unreadable".
                val errBody = try { response.errorBody()?.string()?.take(500) } catch (_: Exception) { "" }
                AppLog.e("ApiClient", "teacherLibraryAccess HTTP ${response.code()} $errBody")
                if (isAuthError(response.code(), errBody)) {
                    throw AuthExpiredException(errBody ?: "Expired token")
                }
                null
            }
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            AppLog.e("ApiClient", "teacherLibraryAccess exception", e)
            null
        }
    }

    /**
     * Any exception, including an auth failure, becomes false; no AuthExpiredException is raised
     * here.
     */
    suspend fun forwardMessage(token: String, messageId: Long, targetClassId: Long): Boolean = withContext(Dispatchers.IO) {
        try {
            service.forwardMessage("Bearer $token", messageId, targetClassId).isSuccessful
        } catch (_: Exception) {
            false
        }
    }
}
