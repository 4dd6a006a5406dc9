/*
 * Shows the signed-in user's notices in a list, driven by three LiveData streams from the view
 * model: the notices, a loading flag and an error message. onViewCreated builds the adapter and
 * sets the tuition button by role. It connects swipe-to-refresh and retry to the same load call,
 * registers the observers, and only then starts the first load. The binding lives only between
 * onCreateView and onDestroyView.
 */
package com.mivira.app.ui.notifications

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivira.app.TokenManager
import com.mivira.app.TuitionActivity
import com.mivira.app.UserRole
import com.mivira.app.adapters.NoticesAdapter
import com.mivira.app.databinding.ViewNotificationsBinding

class NotificationsFragment : Fragment() {

    private var _binding: ViewNotificationsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    private val vm: NotificationsViewModel by viewModels()
    private lateinit var adapter: NoticesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ViewNotificationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = NoticesAdapter()
        binding.rvNotices.layoutManager = LinearLayoutManager(requireContext())
        binding.rvNotices.adapter = adapter
        // Any failure while reading the role counts as not a student, so the tuition button stays
        // hidden.
        val isStudent = try { TokenManager(requireContext()).getUserRole() == UserRole.STUDENT } catch (_: Exception) { false }
        binding.btnTuition.visibility = if (isStudent) View.VISIBLE else View.GONE
        binding.btnTuition.setOnClickListener { startActivity(Intent(requireContext(), TuitionActivity::class.java)) }
        // These views are nullable in the binding, so a layout may lack them; the safe call then
        // skips the handler.
        binding.swipeNotices?.setOnRefreshListener { vm.load() }
        binding.btnRetry?.setOnClickListener { vm.load() }

        vm.notices.observe(viewLifecycleOwner) { list ->
            adapter.submitList(list)
            // An empty list shows tvEmpty, and the error observer may then replace its text.
            binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
        vm.loading.observe(viewLifecycleOwner) { b ->
            binding.pbNotices.visibility = if (b) View.VISIBLE else View.GONE
            // The progress bar and the pull-to-refresh spinner both follow the same flag.
            binding.swipeNotices?.isRefreshing = b
        }
        // A message replaces the empty-state text only when no notices are shown, so existing
        // items stay visible after a failed refresh. The latest list is read from the view model,
        // since the adapter's list changes only once its diff has run.
        vm.error.observe(viewLifecycleOwner) { msg ->
            if (!msg.isNullOrBlank() && vm.notices.value.isNullOrEmpty()) {
                binding.tvEmpty.text = msg
                binding.tvEmpty.visibility = View.VISIBLE
            }
        }

        // The view model outlives the view, so every time the view is recreated this fetches
        // again.
        vm.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment outlives its view, so the binding is dropped here to release the old view
        // tree.
        _binding = null
    }
}
