/*
 * Backs the dashboard screen with two LiveData streams: the dashboard state and the user's scores
 * card. loadDashboard shows cached or mock data at once, then replaces it only if a token exists
 * and the network fetch returns data. loadMyScores is guarded by an in-flight flag, a two-minute
 * freshness window for shown scores, and a ten-minute back-off after an empty first result. These
 * guard fields are plain vars, read and written on the main thread that viewModelScope uses.
 */
package com.mivira.app.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivira.app.TokenManager
import com.mivira.app.data.MiviRaRepository
import kotlinx.coroutines.launch

class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = MiviRaRepository(application)
    private val tokenManager = TokenManager(application)

    private val _uiState = MutableLiveData<DashboardUiState>()
    val uiState: LiveData<DashboardUiState> = _uiState

    private val _myScores = MutableLiveData<MyScoresUi>(MyScoresUi.Idle)
    val myScores: LiveData<MyScoresUi> = _myScores

    /**
     * Set before launching and cleared in finally, so a call made while a fetch runs returns
     * early, even if the fetch throws.
     */
    private var myScoresLoading = false
    private var myScoresLastFetch = 0L
    /**
     * Epoch millis until which a Hidden card is not fetched again; at zero no back-off applies.
     */
    private var myScoresUnsupportedUntil = 0L

    fun loadDashboard() {
        // Step 1: show cache immediately for instant paint
        val cached = repo.getCachedDashboard()
        val initial = cached ?: repo.getMockDashboard()
        _uiState.value = DashboardUiState.Success(initial)

        // Step 2: refresh from network in background — update silently when done
        viewModelScope.launch {
            val token = tokenManager.getToken()
            if (token == null) {
                // No token — cached/mock data already shown, no error needed
                return@launch
            }
            val networkData = repo.fetchDashboard(token)
            if (networkData != null) {
                _uiState.value = DashboardUiState.Success(networkData)
            }
            // If network fails and we already have cached data shown, don't show error
        }
    }

    /** Loads the user's scores; hides the card for a while when the endpoint returns nothing. */
    fun loadMyScores() {
        if (myScoresLoading) return
        val now = System.currentTimeMillis()
        // Shown scores younger than 120_000 ms are kept; for example, a call 90 s after the last
        // fetch returns here.
        if (_myScores.value is MyScoresUi.Data &&
            now - myScoresLastFetch < 120_000L
        ) {
            return
        }
        if (_myScores.value is MyScoresUi.Hidden &&
            now < myScoresUnsupportedUntil
        ) {
            return
        }

        myScoresLoading = true
        viewModelScope.launch {
            try {
                val token = tokenManager.getValidToken()
                // A missing token hides the card without recording a fetch time or starting a
                // back-off.
                if (token.isNullOrBlank()) {
                    _myScores.value = MyScoresUi.Hidden
                    return@launch
                }
                val scores = try {
                    repo.fetchMyScores(token)
                } catch (e: Exception) {
                    null
                }
                myScoresLastFetch = System.currentTimeMillis()
                if (scores == null) {
                    // A failed refresh keeps earlier scores visible; only an empty result with no
                    // data shown starts the ten-minute back-off.
                    if (_myScores.value is MyScoresUi.Data) {
                        _myScores.value = _myScores.value ?: MyScoresUi.Hidden
                    } else {
                        myScoresUnsupportedUntil =
                            System.currentTimeMillis() + 10 * 60_000L
                        _myScores.value = MyScoresUi.Hidden
                    }
                } else {
                    _myScores.value = MyScoresUi.Data(scores)
                }
            } finally {
                myScoresLoading = false
            }
        }
    }

    fun getDisplayName(): String = tokenManager.getDisplayName()

    fun logout() = tokenManager.clearSession()
}
