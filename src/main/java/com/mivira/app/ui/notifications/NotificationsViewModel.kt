/*
 * Fetches notices for the stored token and publishes the outcome through three LiveData fields
 * that the fragment observes. Each load() runs in viewModelScope, clears the error, and sets
 * loading until it ends. Overlapping calls each launch their own coroutine.
 */
package com.mivira.app.ui.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivira.app.ApiClient
import com.mivira.app.TokenManager
import com.mivira.app.models.Notice
import kotlinx.coroutines.launch

class NotificationsViewModel(app: Application) : AndroidViewModel(app) {

    private val _notices = MutableLiveData<List<Notice>>()
    val notices: LiveData<List<Notice>> = _notices

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val tokenManager = TokenManager(app)

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            // The fragment ignores null, so clearing here keeps an old message from counting as
            // current.
            _error.value = null
            try {
                val token = tokenManager.getToken()
                if (token.isNullOrBlank()) {
                    _error.value = "وارد شوید"
                    // Reset here because the early return skips the final reset.
                    _loading.value = false
                    return@launch
                }
                val list = ApiClient.fetchNotices(token)
                // A null result counts as failure and leaves the previous list in place.
                if (list != null) {
                    _notices.value = list
                    // The empty list is still published, and the fragment then shows this message
                    // in place of the empty text.
                    if (list.isEmpty()) _error.value = "اطلاعیه‌ای وجود ندارد"
                } else {
                    _error.value = "خطا در دریافت اطلاعیه‌ها"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "خطا"
            }
            // Reached after the catch too, since the catch block does not rethrow.
            _loading.value = false
        }
    }
}
