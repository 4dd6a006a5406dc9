/*
 * Maps stored role strings to four roles, each with a key and a Persian title. Null or
 * unrecognized strings become UNKNOWN, and isStaff accepts only TEACHER and MANAGER.
 */
package com.mivira.app

enum class UserRole(val key: String, val titleFa: String) {
    STUDENT("student", "دانش‌آموز"),
    TEACHER("teacher", "استاد / معلم"),
    MANAGER("manager", "مدیریت"),
    UNKNOWN("unknown", "کاربر");

    companion object {
        fun fromString(role: String?): UserRole {
            // The input is lowercased first, so "Admin" and "MANAGEMENT" both give MANAGER.
            return when (role?.lowercase()) {
                "student" -> STUDENT
                "teacher" -> TEACHER
                "manager", "management", "administrator", "admin", "managment" -> MANAGER
                else -> UNKNOWN
            }
        }
    }

    fun isStaff(): Boolean {
        return this == TEACHER || this == MANAGER
    }
}
