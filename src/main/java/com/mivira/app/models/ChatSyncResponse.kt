/*
 * Wraps one sync result: a list of messages plus deleted message ids accepted under either key
 * spelling.
 */
package com.mivira.app.models

import com.google.gson.annotations.SerializedName

data class ChatSyncResponse(
    @SerializedName("messages") val messages: List<ChatMessage> = emptyList(),
    @SerializedName("deleted_ids") val deleted_ids: List<Long> = emptyList(),
    @SerializedName("deletedIds") val deletedIds: List<Long> = emptyList()
) {
    /**
     * Merges both lists and drops repeats in first-seen order; [1,2] and [2,3] give [1,2,3].
     */
    val allDeletedIds: List<Long> get() = (deleted_ids + deletedIds).distinct()
}
