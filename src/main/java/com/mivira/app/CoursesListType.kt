package com.mivira.app

import com.google.gson.reflect.TypeToken
import com.mivira.app.models.Course

/**
 * Helper type token for deserialising lists of [Course] objects using Gson.
 */
private class CoursesListType : TypeToken<List<Course>>()
