/*
 * Lets the user sign in, or goes straight to MainActivity when TokenManager already reports a
 * session. onCreate sets up edge-to-edge layout and system bars, creates the TokenManager, and
 * then wires both the login button and the password field's editor action to attemptLogin.
 * attemptLogin checks the input, shows a loading state, calls ApiClient.login in lifecycleScope,
 * and then either saves the session and opens MainActivity or shows the failure message. Immersive
 * is applied on create, on resume and on focus changes.
 */
package com.mivira.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.mivira.app.books.BookStore
import com.mivira.app.databinding.ActivityLoginBinding
import com.mivira.app.utils.Immersive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top and bottom padding come from the bar insets, while left and right keep
            // the layout's own padding; the insets are returned unconsumed so child views still
            // receive them.
            view.setPadding(view.paddingLeft, bars.top, view.paddingRight, bars.bottom)
            windowInsets
        }

        setupSystemBars()

        // tokenManager is lateinit, so it must be assigned before isLoggedIn below and before any
        // attemptLogin call, or reading it throws.
        tokenManager = TokenManager(this)

        // Show session-expired message if sent back here with that reason
        if (intent.getStringExtra("reason") == "session_expired") {
            showError("نشست شما منقضی شده است. لطفاً دوباره وارد شوید.")
        }

        // Auto-redirect if already logged in
        if (tokenManager.isLoggedIn()) {
            goToMain()
            // Returning here skips the listener setup, since goToMain has already finished this
            // activity.
            return
        }

        binding.btnLogin.setOnClickListener { attemptLogin() }

        // The action id is ignored, so any editor action from the password field submits;
        // returning true marks it handled.
        binding.etPassword.setOnEditorActionListener { _, _, _ ->
            attemptLogin()
            true
        }
    }

    /**
     * Both bars are made transparent. On API 30 and up, uiMode is masked to detect night mode, and
     * the light-status-bar flag is set in day mode and cleared at night; on older versions only
     * the colours change.
     */
    private fun setupSystemBars() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val isNight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            window.insetsController?.let {
                if (!isNight) {
                    it.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                } else {
                    it.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
            }
        }
    }

    private fun attemptLogin() {
        // Only the username is trimmed, so leading or trailing spaces stay part of the password.
        val username = binding.etUsername.text.toString().trim()
        val password = binding.etPassword.text.toString()

        hideError()

        if (username.isEmpty() || password.isEmpty()) {
            showError("لطفاً هر دو فیلد را پر کنید.")
            return
        }
        // The progress bar's visibility serves as the in-flight flag: if Done is pressed twice
        // quickly, the second call sees VISIBLE and returns without sending another request.
        if (binding.progressBar.visibility == View.VISIBLE) return

        setLoading(true)

        lifecycleScope.launch {
            val result = ApiClient.login(username, password)
            // Loading is cleared before the branch, so the inputs are re-enabled for both success
            // and failure.
            setLoading(false)

            when (result) {
                is LoginResult.Success -> {
                    tokenManager.saveSession(
                        token           = result.token,
                        displayName     = result.displayName,
                        username        = result.username,
                        role            = result.role,
                        englishName     = result.englishName
                    )
                    // Restore local licenses for books this account already owns on
                    // the server. Runs in the background on IO.
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            val bs = BookStore(this@LoginActivity)
                            val owned = ApiClient.fetchMyBooks(result.token, bs.deviceId())
                            // restoreLicenses runs only when the server returns at least one owned
                            // book; a null or empty list skips it.
                            if (!owned.isNullOrEmpty()) bs.restoreLicenses(owned, bs.loadCatalog())
                        } catch (_: Exception) { /* never block login */ }
                    }
                    // goToMain does not wait for the restore job above.
                    goToMain()
                }
                is LoginResult.Failure -> {
                    showError(result.message)
                }
            }
        }
    }

    fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        // INVISIBLE, not GONE, keeps the button's layout space while the progress bar shows, and
        // the fields are disabled so the input cannot change mid-request.
        binding.btnLogin.visibility    = if (loading) View.INVISIBLE else View.VISIBLE
        binding.etUsername.isEnabled   = !loading
        binding.etPassword.isEnabled   = !loading
    }

    fun showError(message: String) {
        binding.tvError.text = message
        binding.tvError.visibility = View.VISIBLE
        // Resetting alpha to 0 before animating replays the 200 ms fade-in on every error, even
        // when one is already visible.
        binding.tvError.alpha = 0f
        binding.tvError.animate().alpha(1f).setDuration(200).start()
    }

    private fun hideError() {
        binding.tvError.visibility = View.GONE
    }

    fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return to login.
        finish()
    }

    override fun onResume() {
        super.onResume()
        Immersive.onResume(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }
}
