/*
 * Exposes one class's chat messages as observed repository data and runs each user action in the
 * view model's coroutine scope. A polling loop refreshes messages and waits longer while nothing
 * new arrives. Failed sends and retries go to a background worker, and successful ones trigger an
 * immediate refresh.
 */
package com.mivira.app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.mivira.app.utils.AppLog
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(application: Application, private val classId: Long) : AndroidViewModel(application) {

    private val repo = ChatRepository(application)
    val messages: LiveData<List<ChatEntity>> = repo.observeMessages(classId)

    /**
     * Keeps the running poll loop so that a restart or stopPolling can cancel it.
     */
    private var pollingJob: Job? = null

    fun startPolling() {
        AppLog.d("ChatViewModel", "startPolling classId=$classId")
        // Cancels any earlier loop so repeated starts never run two pollers at once.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            var delayMs = 4000L
            val maxDelayMs = 30_000L
            while (true) {
                AppLog.d("ChatViewModel", "poll tick classId=$classId delay=$delayMs")
                // A thrown refresh counts as no new messages, so errors also lengthen the wait.
                val hadNew = try {
                    repo.refreshMessages(classId)
                } catch (e: Exception) {
                    AppLog.e("ChatViewModel", "refresh error", e)
                    false
                }
                AppLog.d("ChatViewModel", "refresh hadNew=$hadNew")
                // Back off while nothing new arrives, reset to the short interval otherwise
                delayMs = if (hadNew) 4000L else (delayMs * 2).coerceAtMost(maxDelayMs)
                // The wait is computed before the first sleep, so with no news it goes 8s, 16s,
                // 30s (32s capped), and then stays at 30s. Any new message resets it to 4s.
                delay(delayMs)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
    }

    fun sendText(text: String, replyTo: Long? = null) {
        viewModelScope.launch {
            val ok = repo.sendMessage(classId, text, replyTo)
            if (!ok) {
                // The worker takes over the unsent message, and no refresh runs in this case.
                SendPendingMessagesWorker.enqueue(getApplication())
            } else {
                repo.refreshMessages(classId)
            }
        }
    }

    fun deleteMessage(id: Long) {
        // Unlike editMessage, no refresh follows, so the list changes only through the observed
        // data or the next poll.
        viewModelScope.launch { repo.deleteMessage(id) }
    }

    fun editMessage(id: Long, newText: String) {
        viewModelScope.launch {
            repo.editMessage(id, newText)
            repo.refreshMessages(classId)
        }
    }

    fun forwardMessage(id: Long, targetClassId: Long) {
        viewModelScope.launch { repo.forwardMessage(id, targetClassId) }
    }

    fun sendMedia(file: File, mime: String, customText: String? = null, replyTo: Long? = null) {
        viewModelScope.launch {
            val ok = repo.sendMedia(classId, file, mime, customText, replyTo)
            if (!ok) {
                SendPendingMessagesWorker.enqueue(getApplication())
            } else {
                repo.refreshMessages(classId)
            }
        }
    }

    fun retryMessage(id: Long) {
        viewModelScope.launch {
            val ok = repo.retryMessage(id)
            if (!ok) {
                SendPendingMessagesWorker.enqueue(getApplication())
            } else {
                repo.refreshMessages(classId)
            }
        }
    }

    fun markAsRead() {
        viewModelScope.launch { repo.markAsRead(classId) }
    }

    /**
     * The classId is passed to the constructor here. modelClass is not checked, so the cast
     * assumes a ChatViewModel was requested.
     */
    class Factory(private val app: Application, private val classId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatViewModel(app, classId) as T
        }
    }
}
