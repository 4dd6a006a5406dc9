/*
 * Logs a user in and turns the server's reply into a LoginResult, with network errors and any
 * other exception turned into Persian failure messages. performLogin first takes the token from
 * the login call, then tries the current-user call to refine the role and find an English name
 * written in Latin letters. When those are missing, it falls back to the JWT role, the nicename
 * and name-based guesses. matchRole maps lowercase role strings to a UserRole by priority, and
 * hasLatinLetter checks every English-name candidate.
 */
package com.mivira.app

import com.google.gson.Gson
import java.io.IOException

/**
 * Perform an authentication request against the WordPress JWT endpoint.
 */
suspend fun loginRequest(username: String, password: String): LoginResult {
    return try {
        performLogin(username, password)
    } catch (_: IOException) {
        LoginResult.Failure("اتصال به اینترنت برقرار نشد. دوباره تلاش کنید.")
    } catch (_: Exception) {
        LoginResult.Failure("خطای غیرمنتظره رخ داد.")
    }
}

private suspend fun performLogin(username: String, password: String): LoginResult {
    val authResponse = ApiClient.service.login(username, password)
    val token = authResponse.body()?.token
    // Success needs a 2xx status, a body and a token; anything else falls through to the
    // error-message path below.
    if (authResponse.isSuccessful && authResponse.body() != null && token != null) {
        val body = authResponse.body()!!
        val displayName = body.user_display_name ?: username
        val nicename = body.user_nicename ?: username
        // The JWT role is only a starting value: a matched profile role replaces it later.
        var role = ApiClient.parseJwtRole(token)
        var englishName = body.english_name

        // A failed profile call becomes null, so login still succeeds using only the
        // login-response data.
        val me = try {
            ApiClient.service.getCurrentUser("Bearer $token")
        } catch (_: Exception) {
            null
        }
        if (me?.isSuccessful == true) {
            // Profile data is optional: a failure here keeps whatever was resolved so far.
            try {
                val userData = me.body()
                // matchRole returns null when nothing matches, so the earlier role is kept; for
                // example, roles ["editor"] leave the JWT role in place.
                role = matchRole(userData?.roles?.map { it.lowercase() }) ?: role
                val metaEnglish = userData?.meta?.get("english_name")?.toString()
                val fullName = listOfNotNull(userData?.first_name, userData?.last_name)
                    .filter { it.isNotBlank() && it.hasLatinLetter() }
                    .joinToString(" ")

                // englishName must hold Latin text: take the first profile field that has Latin letters.
                if (englishName.isNullOrBlank()) {
                    val slug = userData?.slug
                    englishName = when {
                        // The literal text "null" is rejected as well as blank values.
                        !metaEnglish.isNullOrBlank() && metaEnglish != "null" && metaEnglish.hasLatinLetter() -> metaEnglish
                        fullName.isNotBlank() -> fullName
                        !slug.isNullOrBlank() && slug.hasLatinLetter() -> slug
                        else -> null
                    }
                }
            } catch (_: Exception) {
            }
        }

        // Last resort: the nicename, provided it contains Latin letters.
        if (englishName.isNullOrBlank() && nicename.hasLatinLetter()) {
            englishName = nicename
        }

        // For an unknown role, a username such as "teacher12" gives TEACHER; any other unknown
        // role becomes STUDENT, never MANAGER.
        val inferredRole = if (role == UserRole.UNKNOWN) {
            when {
                username.lowercase().contains("teacher") -> UserRole.TEACHER
                displayName.lowercase().contains("استاد") || displayName.lowercase().contains("معلم") -> UserRole.TEACHER
                else -> UserRole.STUDENT
            }
        } else {
            role
        }

        return LoginResult.Success(token, displayName, nicename, inferredRole, englishName)
    }

    // The error body is parsed as a LoginResponse for its message; a parse failure or a missing
    // message gives null, which selects the default text.
    val errorMessage = try {
        val raw = authResponse.errorBody()?.string()
        Gson().fromJson(raw, LoginResponse::class.java)?.message
    } catch (_: Exception) {
        null
    }

    // Strip any HTML/markup so the raw server error never reaches the UI.
    return LoginResult.Failure(
        ApiClient.stripHtml(errorMessage) ?: "کد ملی یا رمز عبور اشتباه است."
    )
}

/**
 * The checks run in order, so roles ["student","admin"] give MANAGER; matching is by substring on
 * lowercase text, so "shop_admin" also counts as admin.
 */
private fun matchRole(roles: List<String>?): UserRole? {
    if (roles.isNullOrEmpty()) return null
    if (roles.any { it.contains("managment") || it.contains("management") || it.contains("administrator") || it.contains("admin") }) {
        return UserRole.MANAGER
    }
    if (roles.any { it.contains("teacher") || it.contains("instructor") }) {
        return UserRole.TEACHER
    }
    if (roles.any { it.contains("student") }) {
        return UserRole.STUDENT
    }
    return null
}

/**
 * Only ASCII letters count, so a name made only of letters like "é" returns false.
 */
private fun String.hasLatinLetter(): Boolean = any { it in 'a'..'z' || it in 'A'..'Z' }
