/*
 * Shows the signed-in user's role, display name and username, along with a fixed text picked by
 * the tab index in the fragment's arguments, and a logout button. The tab index is stored by
 * newInstance, and the role and names are read from TokenManager each time the view is created.
 * Staff users get a text for each of tabs 0 to 3 and have the username line hidden. Other users
 * only get text on tab 3.
 */
package com.mivira.app.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.mivira.app.LoginActivity
import com.mivira.app.R
import com.mivira.app.TokenManager

class HomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tokenManager = TokenManager(requireContext())
        val role = tokenManager.getUserRole()
        // The index falls back to 0 when there is no argument bundle or no key, for example when
        // the fragment is created through its plain constructor.
        val tabIndex = arguments?.getInt(ARG_TAB_INDEX, 0) ?: 0

        val tvRoleBadge = view.findViewById<TextView>(R.id.tvRoleBadge)
        val tvWelcome = view.findViewById<TextView>(R.id.tvWelcome)
        val tvUsername = view.findViewById<TextView>(R.id.tvUsername)
        val tvTabContent = view.findViewById<TextView>(R.id.tvTabContent)
        val btnLogout = view.findViewById<View>(R.id.btnLogout)

        tvRoleBadge.text = "نقش: ${role.titleFa}"
        tvWelcome.text = "خوش آمدید، ${tokenManager.getDisplayName()}"
        tvUsername.text = "نام کاربری: ${tokenManager.getUsername()}"

        // For staff, any index outside 0..3 leaves the content text empty.
        if (role.isStaff()) {
            tvTabContent.text = when (tabIndex) {
                0 -> "داشبورد اساتید به زودی فعال خواهد شد."
                1 -> "لیست کلاس‌های شما به زودی در این بخش قرار می‌گیرد."
                2 -> "بخش گفتگو با دانش‌آموزان در حال آماده‌سازی است."
                3 -> "اعلانات مربوط به دوره‌های شما."
                else -> ""
            }
            tvUsername.visibility = View.GONE
        } else {
            // For non-staff users, tabs 0 to 2 and any other index give empty text, so only tab 3
            // shows content.
            tvTabContent.text = when (tabIndex) {
                3 -> "اعلانات و رویدادهای مهم"
                else -> ""
            }
        }

        btnLogout.setOnClickListener {
            // The session is cleared before navigating. Finishing the host activity takes it off
            // the back stack, so Back does not return to this screen.
            tokenManager.clearSession()
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            requireActivity().finish()
        }
    }

    companion object {
        private const val ARG_TAB_INDEX = "tab_index"

        /**
         * The index goes into the arguments bundle, so the framework restores it when the fragment
         * is recreated.
         */
        fun newInstance(tabIndex: Int): HomeFragment {
            return HomeFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TAB_INDEX, tabIndex) }
            }
        }
    }
}
