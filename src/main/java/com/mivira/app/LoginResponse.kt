package com.mivira.app

// Login API response
data class LoginResponse(
    val token: String? = null,
    val user_email: String? = null,
    val user_nicename: String? = null,
    val user_display_name: String? = null,
    val english_name: String? = null,
    val message: String? = null
)
