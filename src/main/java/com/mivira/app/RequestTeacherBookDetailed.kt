package com.mivira.app

import com.mivira.app.books.BookActivation
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests the teacher copy of book [bookId] and returns its [BookActivation] on success.
 *
 * A successful response without a usable download URL becomes TeacherBookResult.Error.
 * Auth failures become [AuthExpiredException]; other HTTP errors become
 * TeacherBookResult.Error with the server's message.
 */
suspend fun requestTeacherBookDetailed(
    token: String,
    bookId: String,
): ApiClient.TeacherBookResult = withContext(Dispatchers.IO) {
    try {
        val response = ApiClient.service.requestTeacherBook("Bearer $token", bookId)
        if (response.isSuccessful) {
            val body = response.body()
            // An HTTP success is not enough; a missing body or a blank download URL is still
            // reported as Error with the real status code.
            if (body == null || body.downloadUrl.isBlank()) {
                ApiClient.TeacherBookResult.Error(
                    code = response.code(),
                    message = "آدرس دانلود از سرور دریافت نشد",
                )
            } else {
                ApiClient.TeacherBookResult.Success(body)
            }
        } else {
            // Reading the error body can itself fail; that falls back to an empty string, and the
            // text is capped at 1000 characters.
            val err = runCatching {
                response.errorBody()?.string()?.take(1000)
            }.getOrDefault("")
            AppLog.e("ApiClient", "requestTeacherBook HTTP ${response.code()} err=$err")
            if (ApiClient.isAuthError(response.code(), err)) {
                // err is null when there is no error body, so a fixed message is used.
                throw AuthExpiredException(err ?: "Expired token")
            }
            ApiClient.TeacherBookResult.Error(
                code = response.code(),
                message = ApiClient.extractWpErrorMessage(err, response.code()),
            )
        }
    } catch (e: AuthExpiredException) {
        // Rethrown here because the generic Exception handler below would otherwise turn an auth
        // failure into an ordinary Error result.
        throw e
    } catch (e: Exception) {
        AppLog.e("ApiClient", "requestTeacherBook exception", e)
        // Network error / parse failure → return Error with the message
        // (no HTTP code).
        ApiClient.TeacherBookResult.Error(
            code = 0,
            message = e.message ?: "خطای ارتباط با سرور",
        )
    }
}
