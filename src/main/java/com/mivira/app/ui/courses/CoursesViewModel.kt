/*
 * Holds the courses screen's state. loadCourses posts Loading, then gets a valid token and the
 * user's role, and posts either the repository's list or an error message to uiState. fetchReport
 * puts a fresh LiveData in place for each call and posts a Result for one class's report card to
 * it. Callers must read reportState again after each fetchReport call, because the getter returns
 * whichever LiveData the most recent call created.
 */
package com.mivira.app.ui.courses

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivira.app.AuthExpiredException
import com.mivira.app.TokenManager
import com.mivira.app.data.MiviRaRepository
import com.mivira.app.models.FullReportCard
import kotlinx.coroutines.launch

class CoursesViewModel(application: Application) : AndroidViewModel(application) {

    private val repo         = MiviRaRepository(application)
    private val tokenManager = TokenManager(application)

    private val _uiState = MutableLiveData<CoursesUiState>()
    val uiState: LiveData<CoursesUiState> = _uiState

    /**
     * This is a var so that fetchReport can replace it. An observer attached to an earlier
     * instance keeps watching that instance and receives nothing from later fetches.
     */
    private var _reportState = MutableLiveData<Result<FullReportCard>>()
    val reportState: LiveData<Result<FullReportCard>> get() = _reportState

    fun loadCourses() {
        // Loading is set before the coroutine starts, so observers see it at once. setValue must
        // be called on the main thread.
        _uiState.value = CoursesUiState.Loading
        viewModelScope.launch {
            try {
                val token = tokenManager.getValidToken()
                if (token == null) {
                    _uiState.value = CoursesUiState.Error("نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                }
                val role = tokenManager.getUserRole()
                // Staff see their active chat groups instead of the course list
                val result = if (role.isStaff()) {
                    repo.fetchActiveChatGroups(token, role)
                } else {
                    repo.fetchCourses(token, role)
                }
                // A null list from the repository gets the same generic message as a thrown
                // exception.
                if (result != null) {
                    _uiState.value = CoursesUiState.Success(result)
                } else {
                    _uiState.value = CoursesUiState.Error("خطا در دریافت لیست دوره‌ها")
                }
            } catch (e: AuthExpiredException) {
                _uiState.value = CoursesUiState.Error("نشست منقضی شده، لطفاً دوباره وارد شوید")
            } catch (e: Exception) {
                _uiState.value = CoursesUiState.Error("خطا در دریافت لیست دوره‌ها")
            }
        }
    }

    fun fetchReport(classId: Long) {
        // Each fetch gets its own result, so a new dialog is never handed an earlier class's one.
        val state = MutableLiveData<Result<FullReportCard>>().also { _reportState = it }
        viewModelScope.launch {
            // Uses getToken rather than getValidToken; with no token the failure closes the dialog.
            val token = tokenManager.getToken() ?: run {
                state.value = Result.failure(Exception("نشست منقضی شده، لطفاً دوباره وارد شوید"))
                return@launch
            }
            val report = repo.fetchReport(token, classId)
            // A missing report and a missing token both become failure Results, each with its own
            // message.
            if (report != null) {
                state.value = Result.success(report)
            } else {
                state.value = Result.failure(Exception("کارنامه هنوز صادر نشده است"))
            }
        }
    }

    /**
     * Returns the stored token without the validity check that loadCourses uses.
     */
    fun getToken() = tokenManager.getToken()
}
