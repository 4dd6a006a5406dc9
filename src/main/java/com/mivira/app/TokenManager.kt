package com.mivira.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONObject

class TokenManager(context: Context) {
    /**
     * MODE_PRIVATE keeps this file readable only by this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * apply() writes to disk in the background. Later reads through the same prefs see the new
     * values at once.
     */
    fun saveSession(token: String, displayName: String, username: String, role: UserRole, englishName: String? = null) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_USERNAME, username)
            // A null English name is stored as "".
            .putString(KEY_ENGLISH_NAME, englishName ?: "")
            .putString(KEY_ROLE, role.key)
            .apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * Extract the JWT's `exp` claim (epoch seconds) from the stored token,
     * decoded client-side. Returns null when the token is missing, malformed,
     * or carries no `exp` claim.
     */
    fun getTokenExpirySeconds(): Long? {
        return try {
            val token = getToken() ?: return null
            val parts = token.split(".")
            // Header and payload are needed. The signature is never checked, so exp is only a
            // client-side hint.
            if (parts.size < 2) return null
            // JWT segments are base64url-encoded.
            val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
            if (payload.has("exp")) payload.getLong("exp") else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * @return true when the stored token's `exp` says we're at/after expiry.
     * A leeway is subtracted from the expiry, so a token that expires within the
     * next `leewaySeconds` is treated as already expired. Returns false when no
     * `exp` claim is readable, so a token we cannot introspect is not
     * invalidated here.
     */
    fun isTokenExpired(leewaySeconds: Long = 60): Boolean {
        val exp = getTokenExpirySeconds() ?: return false
        val nowSec = System.currentTimeMillis() / 1000L
        // Example: exp=1000 with the default 60 leeway counts as expired from nowSec=940 on.
        return nowSec >= (exp - leewaySeconds)
    }

    fun getDisplayName(): String = prefs.getString(KEY_DISPLAY_NAME, "") ?: ""
    fun getUsername(): String = prefs.getString(KEY_USERNAME, "") ?: ""
    /** Stored English name; null when absent or blank. */
    fun getEnglishName(): String? = prefs.getString(KEY_ENGLISH_NAME, null)?.takeIf { it.isNotBlank() }
    
    fun getUserRole(): UserRole {
        // A missing role key passes null, which gives UNKNOWN.
        return UserRole.fromString(prefs.getString(KEY_ROLE, null))
    }

    fun isLoggedIn(): Boolean {
        val token = getToken()
        // Only an empty token fails here. getValidToken also rejects a blank one, so "  " counts
        // as logged in but yields no valid token.
        if (token.isNullOrEmpty()) return false
        return !isTokenExpired()
    }

    /**
     * Returns a non-blank token that is NOT provably expired via `exp`, else null.
     * A token without a readable `exp` claim is returned as valid.
     */
    fun getValidToken(): String? {
        val token = getToken()
        if (token.isNullOrBlank()) return null
        if (isTokenExpired()) return null
        return token
    }

    fun clearSession() {
        // This clears every key in this prefs file, role included.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREF_NAME = "mivira_prefs"
        private const val KEY_TOKEN = "token"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_USERNAME = "username"
        private const val KEY_ENGLISH_NAME = "english_name"
        private const val KEY_ROLE = "user_role"
    }
}
