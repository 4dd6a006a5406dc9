/*
 * Turns a chat sync JSON payload into a ChatSyncResponse of messages and deleted ids. A bare array
 * is read as messages only. An object is read by looking each field up at the root first and then
 * inside a "data" object. Messages go through the Gson context, while ids are parsed one item at a
 * time.
 */
package com.mivira.app.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Custom Gson deserializer for ChatSyncResponse that accepts a bare message array,
 * a top-level object or an object nested under "data".
 * Unreadable messages or ids yield empty lists instead of failing.
 */
class ChatSyncResponseDeserializer : JsonDeserializer<ChatSyncResponse> {
    /**
     * If context is null, messages always come out empty, because each context call falls back to
     * emptyList().
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext?
    ): ChatSyncResponse {
        if (json == null || json.isJsonNull) {
            return ChatSyncResponse()
        }

        // A bare array carries messages only, so deleted ids are always empty here.
        if (json.isJsonArray) {
            val messages = try {
                context?.deserialize<List<ChatMessage>>(
                    json,
                    object : TypeToken<List<ChatMessage>>() {}.type
                ) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            return ChatSyncResponse(messages, emptyList())
        }

        // A bare string or number is not a sync payload and yields an empty response.
        if (!json.isJsonObject) {
            return ChatSyncResponse()
        }

        val obj = json.asJsonObject
        // A "data" key counts too, so an object that holds these keys solely inside "data" is read
        // from there.
        val hasSyncFields =
            obj.has("messages") || obj.has("deleted_ids") || obj.has("deletedIds") || obj.has("deleted") || obj.has("data")
        if (!hasSyncFields) {
            // Not a sync payload.
            return ChatSyncResponse()
        }

        // Root keys take precedence over keys inside the nested "data" object.
        fun extractArray(keys: List<String>, dataKeys: List<String>, rootObj: JsonObject, dataObj: JsonObject?): JsonElement? {
            for (key in keys) {
                if (rootObj.has(key)) return rootObj.get(key)
            }
            for (key in dataKeys) {
                // "deleted" is never searched inside "data", so {"data":{"deleted":[1]}} gives no
                // ids.
                if (dataObj?.has(key) == true) return dataObj.get(key)
            }
            return null
        }

        // A "data" that is an array or primitive still passes the key check but is ignored, e.g.
        // {"data":[1]} returns empty lists.
        val dataObj = if (obj.has("data") && obj.get("data").isJsonObject) {
            obj.getAsJsonObject("data")
        } else {
            null
        }

        val messagesEl = extractArray(
            listOf("messages"),
            listOf("messages"),
            obj,
            dataObj
        )
        // The first key present wins, so a root with both deleted_ids and deleted uses
        // deleted_ids.
        val deletedEl = extractArray(
            listOf("deleted_ids", "deletedIds", "deleted"),
            listOf("deleted_ids", "deletedIds"),
            obj,
            dataObj
        )

        // A key that is present but not an array blocks the fallback:
        // {"messages":null,"data":{"messages":[...]}} gives no messages.
        val messages = if (messagesEl != null && messagesEl.isJsonArray) {
            try {
                context?.deserialize<List<ChatMessage>>(
                    messagesEl,
                    object : TypeToken<List<ChatMessage>>() {}.type
                ) ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }

        val deletedIds = if (deletedEl != null && deletedEl.isJsonArray) {
            // Items that are not usable ids are dropped, e.g. [5, "7", "x", null] becomes [5, 7].
            deletedEl.asJsonArray.mapNotNull { item ->
                try {
                    when {
                        item.isJsonPrimitive && item.asJsonPrimitive.isNumber -> item.asLong
                        // Strings like " 7" or "7.0" are not whole-number text, so they are
                        // dropped.
                        item.isJsonPrimitive && item.asJsonPrimitive.isString -> item.asString.toLongOrNull()
                        else -> null
                    }
                } catch (e: Exception) {
                    // The catch keeps one bad item from failing the whole list.
                    null
                }
            }
        } else {
            emptyList()
        }

        return ChatSyncResponse(messages, deletedIds)
    }
}
