/*
 * The three states the courses screen renders: loading, a loaded course list, or an error message.
 */
package com.mivira.app.ui.courses

import com.mivira.app.models.Course

sealed class CoursesUiState {
    data object Loading : CoursesUiState()
    data class Success(val courses: List<Course>) : CoursesUiState()
    data class Error(val message: String) : CoursesUiState()
}
