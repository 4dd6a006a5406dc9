/*
 * Builds the list of chat groups a messenger screen shows and reports progress through a single
 * LiveData state. The loadGroups method moves that state from Loading to one of SessionExpired,
 * Error or Success. It checks the stored token first, then fetches the user's active chat groups
 * for their role. Groups with no cached message get their history fetched in parallel. Each group
 * is then joined with its last message and unread count from the local chat database.
 */
package com.mivira.app.ui.messenger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivira.app.AuthExpiredException
import com.mivira.app.TokenManager
import com.mivira.app.adapters.GroupUi
import com.mivira.app.chat.AppDatabase
import com.mivira.app.chat.ChatRepository
import com.mivira.app.data.MiviRaRepository
import com.mivira.app.utils.AppLog
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Tied to the Application rather than an Activity, so the repositories and database handle below
 * are created once per view model and survive configuration changes.
 */
class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    private val repo         = MiviRaRepository(application)
    private val tokenManager = TokenManager(application)
    private val chatDao      = AppDatabase.get(application).chatDao()
    /**
     * Public so other code can reuse this same repository instance; loadGroups calls
     * refreshMessages on it for groups with no cache.
     */
    val chatRepository: ChatRepository = ChatRepository(application)

    /**
     * Written only from viewModelScope on the main thread; the UI observes the read-only uiState.
     */
    private val _uiState = MutableLiveData<MessengerUiState>()
    val uiState: LiveData<MessengerUiState> = _uiState

    /**
     * Each call starts a new coroutine without cancelling an earlier one, so overlapping calls may
     * each set the state in turn.
     */
    fun loadGroups() {
        // Set before the coroutine starts, so observers see Loading even when the token checks
        // fail at once.
        _uiState.value = MessengerUiState.Loading

        viewModelScope.launch {
            try {
                val current = tokenManager.getToken()
                if (current.isNullOrBlank()) {
                    AppLog.e("MessengerVM", "no token")
                    _uiState.value = MessengerUiState.SessionExpired
                    return@launch
                }
                // A token that is present but expired locally ends the load before any network
                // call is made.
                if (tokenManager.isTokenExpired()) {
                    AppLog.e("MessengerVM", "local token expired exp=${tokenManager.getTokenExpirySeconds()}")
                    _uiState.value = MessengerUiState.SessionExpired
                    return@launch
                }

                // A null result here is treated as an expired session, the same as a missing or
                // expired token.
                val valid = tokenManager.getValidToken() ?: run {
                    _uiState.value = MessengerUiState.SessionExpired
                    return@launch
                }
                // The role is sent with the fetch and also picks which empty-list message is shown
                // below.
                val role = tokenManager.getUserRole()
                AppLog.d("MessengerVM", "loadGroups role=$role")

                // Only AuthExpiredException is handled here; other exceptions from the fetch go to
                // the outer catch and become an Error state.
                val courses = try {
                    repo.fetchActiveChatGroups(valid, role)
                } catch (auth: AuthExpiredException) {
                    AppLog.e("MessengerVM", "server says token expired", auth)
                    _uiState.value = MessengerUiState.SessionExpired
                    return@launch
                }

                // A null result means the fetch failed, while an empty list means it succeeded
                // with no groups; each leads to a different Error message.
                if (courses == null) {
                    AppLog.e("MessengerVM", "fetchActiveChatGroups returned null (network/server error) role=$role")
                    _uiState.value = MessengerUiState.Error(
                        "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0644\u06cc\u0633\u062a \u06af\u0641\u062a\u06af\u0648\u0647\u0627. \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f \u0648 \u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0628\u0632\u0646\u06cc\u062f."
                    )
                    return@launch
                }
                if (courses.isEmpty()) {
                    AppLog.w(
                        "MessengerVM",
                        "no courses returned from server role=$role " +
                            "(if TEACHER and student-courses=[], backend must support teacher-courses)"
                    )
                    // Staff and non-staff users get different texts for an empty list.
                    val msg = if (role.isStaff()) {
                        "\u0647\u06cc\u0686 \u06a9\u0644\u0627\u0633\u06cc \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f. \u0627\u06af\u0631 teacher-courses \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062f\u0631 \u0645\u06cc\u0627\u0646 \u0628\u06af\u0630\u0627\u0631\u06cc\u062f."
                    } else {
                        "\u062f\u0631 \u062d\u0627\u0644 \u062d\u0627\u0636\u0631 \u06a9\u0644\u0627\u0633 \u0641\u0639\u0627\u0644\u06cc \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0646\u0634\u062f\u0647 \u0627\u0633\u062a."
                    }
                    _uiState.value = MessengerUiState.Error(msg)
                    return@launch
                }

                // Fetch history in parallel for groups with nothing cached locally
                try {
                    // A group counts as unsynced only when the DAO has no last message for its
                    // classId. For example, with three courses and one already cached, two
                    // refreshes run.
                    val needsSync = courses.filter { chatDao.getLastMessage(it.classId) == null }
                    // coroutineScope hands a failed refresh to the catch below instead of failing
                    // the whole launch.
                    if (needsSync.isNotEmpty()) coroutineScope {
                        val jobs = needsSync.map { course ->
                            async {
                                try {
                                    chatRepository.refreshMessages(course.classId)
                                } catch (auth: AuthExpiredException) {
                                    // Rethrown so coroutineScope cancels the sibling refreshes and
                                    // the catch below turns it into SessionExpired.
                                    throw auth
                                } catch (e: Exception) {
                                    // Any other failure only marks this refresh as false; the
                                    // group is still listed, with whatever the database holds.
                                    false
                                }
                            }
                        }
                        // The Boolean results are discarded; this only waits until every refresh
                        // has finished before the database is read.
                        jobs.awaitAll()
                    }
                } catch (auth: AuthExpiredException) {
                    _uiState.value = MessengerUiState.SessionExpired
                    return@launch
                }

                // Built after the sync so newly refreshed groups show their last message and
                // unread count.
                val groups = courses.map { course ->
                    GroupUi(
                        course = course,
                        lastMessage = chatDao.getLastMessage(course.classId),
                        unread = chatDao.getUnreadCount(course.classId)
                    )
                }
                _uiState.value = MessengerUiState.Success(groups)

            } catch (auth: AuthExpiredException) {
                AppLog.e("MessengerVM", "loadGroups auth expired", auth)
                _uiState.value = MessengerUiState.SessionExpired
            } catch (e: Exception) {
                // Errors that no inner handler caught end here; the exception message is added to
                // the text shown to the user.
                AppLog.e("MessengerVM", "loadGroups exception", e)
                _uiState.value = MessengerUiState.Error(
                    "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0644\u06cc\u0633\u062a \u06af\u0641\u062a\u06af\u0648\u0647\u0627: ${e.message}"
                )
            }
        }
    }
}
