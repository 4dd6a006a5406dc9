/*
 * Holds the "allowed" flag, which is false when the field is absent.
 */
package com.mivira.app.books

import com.google.gson.annotations.SerializedName

data class TeacherLibraryAccess(
    @SerializedName("allowed") val allowed: Boolean = false,
)
