/*
 * Outcome of ApiClient.login: Success holds the session fields LoginActivity saves, and Failure
 * holds the message it shows.
 */
package com.mivira.app

// ── Login ─────────────────────────────────────────────────────────────────

sealed class LoginResult {
    data class Success(
        val token: String,
        val displayName: String,
        val username: String,
        val role: UserRole,
        val englishName: String? = null
    ) : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
