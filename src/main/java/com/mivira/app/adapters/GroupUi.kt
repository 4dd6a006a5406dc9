/*
 * Pairs a course with its latest chat message and unread count.
 */
package com.mivira.app.adapters

import com.mivira.app.chat.ChatEntity
import com.mivira.app.models.Course

data class GroupUi(
    val course: Course,
    val lastMessage: ChatEntity?,
    val unread: Int
)
