/*
 * Dashboard screen states: loading, a loaded DashboardData, or an error with its message.
 */
package com.mivira.app.ui.dashboard

import com.mivira.app.models.DashboardData

sealed class DashboardUiState {
    data object Loading : DashboardUiState()
    data class Success(val data: DashboardData) : DashboardUiState()
    data class Error(val message: String) : DashboardUiState()
}
