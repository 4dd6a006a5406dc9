/*
 * Holds a user record in which every field is nullable and defaults to null or an empty
 * collection.
 */
package com.mivira.app

data class WpUserResponse(
    val id: Long? = null,
    val name: String? = null,
    val slug: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val roles: List<String>? = emptyList(),
    val meta: Map<String, Any>? = emptyMap()
)
