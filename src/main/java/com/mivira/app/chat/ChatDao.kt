/*
 * Room queries over chat_messages, scoped by classId for a class conversation and by id for single
 * messages. Lists come back in id order. observeMessages wraps the same query in LiveData, which
 * Room refreshes when the table changes. Outgoing messages carry a status of pending, failed or
 * sent plus an upload progress, and swapTempWithSent replaces a temporary local row with the
 * server's row.
 */
package com.mivira.app.chat

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ChatDao {

    @Query("SELECT * FROM chat_messages WHERE classId = :classId ORDER BY id ASC")
    fun observeMessages(classId: Long): LiveData<List<ChatEntity>>

    @Query("SELECT * FROM chat_messages WHERE classId = :classId ORDER BY id ASC")
    suspend fun getMessages(classId: Long): List<ChatEntity>

    /**
     * Last means the highest id, not the latest createdAt.
     */
    @Query("SELECT * FROM chat_messages WHERE classId = :classId ORDER BY id DESC LIMIT 1")
    suspend fun getLastMessage(classId: Long): ChatEntity?

    @Query("SELECT COUNT(*) FROM chat_messages WHERE classId = :classId AND seen = 0")
    suspend fun getUnreadCount(classId: Long): Int

    /**
     * REPLACE overwrites any row with the same id, so inserting a message again updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: ChatEntity)

    /**
     * IGNORE skips rows whose id already exists and leaves those rows as they are.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(messages: List<ChatEntity>)

    /**
     * Marks every message of the class, including the user's own, so getUnreadCount then returns
     * zero for that class.
     */
    @Query("UPDATE chat_messages SET seen = 1 WHERE classId = :classId")
    suspend fun markAllAsSeen(classId: Long)

    @Query("DELETE FROM chat_messages WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM chat_messages WHERE classId = :classId")
    suspend fun clearClass(classId: Long)

    @Query("UPDATE chat_messages SET text = :newText WHERE id = :id")
    suspend fun updateText(id: Long, newText: String)

    /**
     * Oldest first, so unsent (pending or failed) messages are retried in creation order.
     */
    @Query("SELECT * FROM chat_messages WHERE status IN ('pending', 'failed') ORDER BY createdAt ASC")
    suspend fun getPending(): List<ChatEntity>

    @Query("UPDATE chat_messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    @Query("UPDATE chat_messages SET progress = :progress WHERE id = :id")
    suspend fun updateProgress(id: Long, progress: Int)

    @Query("SELECT * FROM chat_messages WHERE id = :id")
    suspend fun getById(id: Long): ChatEntity?

    @Query("DELETE FROM chat_messages WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /** Supprime tous les messages d'un type donné en attente/échec dans une classe */
    @Query("DELETE FROM chat_messages WHERE classId = :classId AND type = :type AND (status = 'pending' OR status = 'failed')")
    suspend fun deletePendingOfType(classId: Long, type: String)

    /** Retourne l'id du dernier message envoyé (non temp) dans une classe */
    @Query("SELECT id FROM chat_messages WHERE classId = :classId AND status = 'sent' AND id > 0 ORDER BY id DESC LIMIT 1")
    suspend fun getLastSentId(classId: Long): Long?

    /**
     * Remplace un message temporaire par le message réel du serveur.
     */
    @Transaction
    suspend fun swapTempWithSent(tempId: Long, sent: ChatEntity) {
        // Both steps run in one transaction, so if the insert fails the delete is rolled back and
        // the temporary row stays.
        delete(tempId)
        insert(sent)
    }
}
