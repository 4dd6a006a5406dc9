/*
 * Decodes chat messages from JSON whose field names vary. Each @SerializedName gives a primary key
 * plus alternate spellings that Gson also accepts, so one class reads several payload shapes.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

/**
 * If several listed names for one field appear in an object, Gson keeps the value of the last one.
 * status and progress carry no annotation, so they bind only to keys named exactly status and
 * progress. Absent keys keep defaults; for example, a message without any isMine key decodes as
 * isMine true and type "text".
 */
data class ChatMessage(
    @SerializedName(value = "id", alternate = ["message_id", "ID"]) val id: Long = 0,
    @SerializedName(value = "senderId", alternate = ["sender_id", "user_id", "author_id"]) val senderId: Long = 0,
    @SerializedName(value = "senderName", alternate = ["sender_name", "user_name", "name", "display_name"]) val senderName: String? = null,
    @SerializedName(value = "roleKey", alternate = ["role_key", "role", "user_role"]) val roleKey: String? = "student",
    @SerializedName(value = "roleLabel", alternate = ["role_label", "role_title"]) val roleLabel: String? = "",
    @SerializedName(value = "text", alternate = ["message", "content", "msg"]) val text: String? = "",
    @SerializedName(value = "time", alternate = ["created_at_time", "message_time"]) val time: String? = "",
    @SerializedName(value = "date", alternate = ["created_at_date", "message_date"]) val date: String? = "",
    @SerializedName(value = "isMine", alternate = ["is_mine", "mine"]) val isMine: Boolean = true,
    @SerializedName(value = "seen", alternate = ["is_seen", "read"]) val seen: Boolean = false,
    @SerializedName(value = "type", alternate = ["message_type", "file_type"]) val type: String? = "text",
    @SerializedName(value = "fileUrl", alternate = ["file_url", "url", "file", "attachment"]) val fileUrl: String? = null,
    @SerializedName(value = "replyTo", alternate = ["reply_to", "parent_id"]) val replyTo: Long? = null,
    val status: String? = "sent",
    val progress: Int = 100,
    @SerializedName(value = "durationMs", alternate = ["duration", "duration_ms", "voice_duration"]) val durationMs: Int = 0
)
