/*
 * The four states the messenger screen renders: loading, loaded groups, an error message, or an
 * expired session.
 */
package com.mivira.app.ui.messenger

import com.mivira.app.adapters.GroupUi

sealed class MessengerUiState {
    data object Loading : MessengerUiState()
    data class Success(val groups: List<GroupUi>) : MessengerUiState()
    data class Error(val message: String) : MessengerUiState()
    data object SessionExpired : MessengerUiState()
}
