/*
 * Lists chat groups from MessengerViewModel and opens ChatActivity for the tapped group. The view
 * model's uiState decides which one of the progress bar, error panel or list is visible.
 * loadGroups runs when the view is created and again on every onResume, so the list reloads each
 * time the screen comes back to the front. When the session expires, the panel button switches to
 * re-login and a redirect fires automatically after 1.5 seconds. The sessionExpiredHandled flag
 * lets that redirect happen once per fragment instance.
 */
package com.mivira.app.ui.messenger

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.ChatActivity
import com.mivira.app.LoginActivity
import com.mivira.app.R
import com.mivira.app.TokenManager
import com.mivira.app.adapters.ChatGroupsAdapter

class MessengerFragment : Fragment() {

    /**
     * Scoped to this fragment, so the same view model and its state survive configuration changes.
     */
    private val viewModel: MessengerViewModel by viewModels()
    /**
     * Both the re-login button and the delayed callback can call handleSessionExpired; this flag
     * keeps only the first call.
     */
    private var sessionExpiredHandled = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.view_messenger, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rvChatGroups = view.findViewById<RecyclerView>(R.id.rvChatGroups)
        val pbMessenger = view.findViewById<ProgressBar>(R.id.pbMessenger)
        val layoutError = view.findViewById<View>(R.id.layoutMessengerError)
        val tvError = view.findViewById<TextView>(R.id.tvMessengerError)
        val btnRetry = view.findViewById<Button>(R.id.btnMessengerRetry)

        // This is the initial action. The Error and SessionExpired branches replace the listener,
        // so the button always follows the latest state.
        btnRetry.setOnClickListener {
            viewModel.loadGroups()
        }

        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed and the view
        // references captured above are never touched after that.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is MessengerUiState.Loading -> {
                    pbMessenger.visibility = View.VISIBLE
                    layoutError.visibility = View.GONE
                    rvChatGroups.visibility = View.GONE
                }
                is MessengerUiState.Success -> {
                    pbMessenger.visibility = View.GONE
                    layoutError.visibility = View.GONE
                    rvChatGroups.visibility = View.VISIBLE
                    // Each Success builds a new layout manager and adapter, replacing the previous
                    // list rather than updating it.
                    rvChatGroups.layoutManager = LinearLayoutManager(requireContext())
                    rvChatGroups.adapter = ChatGroupsAdapter(state.groups) { course ->
                        val intent = Intent(requireContext(), ChatActivity::class.java)
                        intent.putExtra("class_id", course.classId)
                        intent.putExtra("class_title", course.title)
                        startActivity(intent)
                    }
                }
                is MessengerUiState.Error -> {
                    pbMessenger.visibility = View.GONE
                    rvChatGroups.visibility = View.GONE
                    layoutError.visibility = View.VISIBLE
                    tvError.text = state.message
                    btnRetry.text = "تلاش مجدد"
                    // Resets the button to retry, because an earlier SessionExpired state may have
                    // pointed it at re-login.
                    btnRetry.setOnClickListener { viewModel.loadGroups() }
                    Toast.makeText(requireContext(), state.message, Toast.LENGTH_SHORT).show()
                }
                is MessengerUiState.SessionExpired -> {
                    pbMessenger.visibility = View.GONE
                    rvChatGroups.visibility = View.GONE
                    layoutError.visibility = View.VISIBLE
                    tvError.text = "نشست شما منقضی شده است. لطفاً دوباره وارد شوید."
                    btnRetry.text = "ورود مجدد"
                    btnRetry.setOnClickListener { handleSessionExpired() }
                    Toast.makeText(
                        requireContext(),
                        "نشست منقضی شده، لطفاً دوباره وارد شوید",
                        Toast.LENGTH_LONG
                    ).show()
                    // The delay leaves time for the toast to show. The isAdded check matters
                    // because requireContext throws once the fragment is detached.
                    view.postDelayed({
                        if (isAdded) handleSessionExpired()
                    }, 1_500)
                }
            }
        }

        viewModel.loadGroups()
    }

    private fun handleSessionExpired() {
        if (sessionExpiredHandled) return
        sessionExpiredHandled = true

        // Any failure while clearing the session is swallowed, so the move to the login screen
        // still happens.
        try {
            TokenManager(requireContext()).clearSession()
        } catch (_: Exception) {
            // ignore
        }

        val intent = Intent(requireContext(), LoginActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the current task, so the login screen
            // starts as its only activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("reason", "session_expired")
        }
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Reloads on every return to the foreground. On first display this runs in addition to the
     * load in onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadGroups()
    }
}
