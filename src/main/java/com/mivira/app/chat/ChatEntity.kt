/*
 * Room row for one message in chat_messages; the caller supplies the primary key id rather than
 * having it generated. Built with the defaults, a message is plain sent text at progress 100, with
 * no file or reply, and is stamped with the current time.
 */
package com.mivira.app.chat

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatEntity(
    @PrimaryKey val id      : Long,
    val classId   : Long,
    val senderId  : Long,
    val senderName: String,
    val roleKey   : String,
    val roleLabel : String,
    val text      : String,
    val time      : String,
    val date      : String,
    val isMine    : Boolean,
    val seen      : Boolean,
    val type      : String        = "text",
    val fileUrl   : String?       = null,
    val replyTo   : Long?         = null,
    val status    : String        = "sent",
    val progress  : Int           = 100,
    val createdAt : Long          = System.currentTimeMillis(),
    val durationMs: Int           = 0,    // durée audio en millisecondes
)
