package com.mivira.app.ui.game

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.mivira.app.R
import com.mivira.app.databinding.DialogStageVictoryBinding
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Post-battle cinematic for one quiz stage:
 *  • Battle scene: the knight walks in, attacks, and the dragon is defeated
 *  • Full-screen victory card with an earned-star row and a confetti celebration
 *  • Star animation — stars pop and light up as they're earned
 *  • A "go to Level N" button to continue the campaign
 *
 * Show it after the player clears a quiz stage:
 *
 * ```kotlin
 * StageVictoryDialog.show(
 *     parentFragmentManager,
 *     nextLevel = 2,
 *     stars = 3,
 * ) {
 *     // user tapped the next-level button — unlock / open the next stage here
 * }
 * ```
 */
class StageVictoryDialog : DialogFragment() {

    private var _binding: DialogStageVictoryBinding? = null
    private val binding get() = _binding!!

    /**
     * This field is not kept in the arguments, so a dialog rebuilt by the FragmentManager after
     * recreation has a null callback. The button then hands the next level to the host as the
     * fragment result [REQUEST_NEXT_LEVEL], under [ARG_NEXT_LEVEL].
     */
    private var onNextLevelClick: (() -> Unit)? = null
    private var playJob: Job? = null

    private val nextLevel: Int get() = arguments?.getInt(ARG_NEXT_LEVEL, 2) ?: 2
    /**
     * This is clamped to 1..3 here and in newInstance, so a bundle written elsewhere still yields
     * a valid star count. Missing arguments default to 3 stars and level 2.
     */
    private val starCount: Int get() = (arguments?.getInt(ARG_STARS, 3) ?: 3).coerceIn(1, 3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme)
        // The next-level button is the only way to close the dialog.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogStageVictoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The battle scene always runs left-to-right, whatever the locale's direction.
        binding.sceneBattle.layoutDirection = View.LAYOUT_DIRECTION_LTR

        binding.tvCastleLabel.text = "لول $nextLevel"
        binding.btnNextLevel.text = "🚀 ورود به لول $nextLevel"
        arguments?.getString(ARG_MESSAGE)?.let { binding.tvVictoryMessage.text = it }

        // Start the knight off-stage to the left; the intro tween glides him in.
        binding.tvKnight.translationX = -400f

        binding.btnNextLevel.setOnClickListener {
            onNextLevelClick?.invoke()
                ?: setFragmentResult(REQUEST_NEXT_LEVEL, bundleOf(ARG_NEXT_LEVEL to nextLevel))
            // Dismissing while allowing state loss keeps a tap that lands after state is saved
            // from throwing.
            dismissAllowingStateLoss()
        }

        // Posting waits for the first layout pass, so sceneBattle and root report real widths when
        // the sequence reads them.
        binding.root.post { playBattleSequence() }
    }

    override fun onDestroyView() {
        // The job is cancelled before the binding is cleared, so no resumed step reads a null
        // binding.
        playJob?.cancel()
        playJob = null
        _binding = null
        super.onDestroyView()
    }

    /** Timed battle → victory title → star burst → next-level button. */
    private fun playBattleSequence() {
        // Cancelling any earlier job keeps two sequences from driving the same views at once.
        playJob?.cancel()
        playJob = viewLifecycleOwner.lifecycleScope.launch {
            // The binding is captured once because the end-action callbacks below can fire after
            // onDestroyView, when the binding getter would throw.
            val b = binding

            // Card entrance.
            b.cardVictory.scaleX = 0.85f
            b.cardVictory.scaleY = 0.85f
            b.cardVictory.alpha = 0f
            b.cardVictory.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(400L).setInterpolator(OvershootInterpolator(1.2f)).start()
            delay(350L)

            // Knight walks in from the left to centre stage.
            b.tvKnight.animate().translationX(0f).setDuration(900L)
                .setInterpolator(DecelerateInterpolator()).start()
            delay(1000L)
            // Each delay can resume after the dialog is detached, so the sequence stops here
            // rather than animating views of a removed fragment.
            if (!isAdded) return@launch

            // Wind-up, then slash.
            b.tvKnight.animate().rotation(-18f).setDuration(180L).start()
            delay(180L)
            b.tvKnight.animate().rotation(0f).setDuration(200L).start()
            b.tvSlash.alpha = 0f
            b.tvSlash.scaleX = 0.4f
            b.tvSlash.scaleY = 0.4f
            b.tvSlash.rotation = -20f
            b.tvSlash.animate().alpha(1f).scaleX(1.5f).scaleY(1.5f).rotation(10f)
                .setDuration(200L).withEndAction {
                    // Animator end actions are not cancelled with playJob, so they check isAdded
                    // themselves.
                    if (!isAdded) return@withEndAction
                    b.tvSlash.animate().alpha(0f).scaleX(1.8f).scaleY(1.8f).setDuration(250L).start()
                }.start()
            b.viewFlash.animate().alpha(0.5f).setDuration(120L).withEndAction {
                if (!isAdded) return@withEndAction
                b.viewFlash.animate().alpha(0f).setDuration(250L).start()
            }.start()
            // These keyframes are a decaying horizontal shake of the whole scene that ends back at
            // 0.
            ObjectAnimator.ofFloat(b.sceneBattle, "translationX", 0f, -18f, 14f, -10f, 6f, 0f)
                .setDuration(400L).start()
            delay(500L)
            if (!isAdded) return@launch

            // Dragon defeated — topples and fades.
            b.tvDragon.animate().rotation(75f).alpha(0.25f).scaleX(0.85f).scaleY(0.85f)
                .setDuration(600L).start()
            b.tvSmoke.animate().alpha(1f).setDuration(400L).start()
            delay(600L)
            b.tvSmoke.animate().alpha(0f).setDuration(500L).start()
            b.tvVictoryTitle.animate().alpha(1f).setDuration(400L).start()
            delay(300L)
            if (!isAdded) return@launch

            // Stars pop + illuminate one by one.
            val stars = listOf(b.tvStar1, b.tvStar2, b.tvStar3)
            // delay works inside forEachIndexed because the lambda is inlined into the coroutine.
            // This gives a 350 ms gap per star whether it is lit or not.
            stars.forEachIndexed { index, star ->
                if (index < starCount) popStar(star, lit = true)
                else star.animate().scaleX(0.8f).scaleY(0.8f).setDuration(300L).start()
                delay(350L)
            }
            if (!isAdded) return@launch

            b.tvVictoryMessage.animate().alpha(1f).setDuration(400L).start()
            burstConfetti()
            delay(500L)
            if (!isAdded) return@launch

            // Knight hops off toward the castle, then the button lights up.
            val exitX = (b.sceneBattle.width * 0.4f).coerceAtLeast(120f)
            b.tvKnight.animate().translationY(-180f).translationX(exitX * 0.5f)
                .setDuration(350L).setInterpolator(DecelerateInterpolator()).start()
            delay(350L)
            if (!isAdded) return@launch
            b.tvKnight.animate().translationY(0f).translationX(exitX)
                .setDuration(350L).setInterpolator(AccelerateInterpolator()).start()
            delay(400L)
            if (!isAdded) return@launch

            b.btnNextLevel.animate().alpha(1f).setDuration(450L).withEndAction {
                if (!isAdded) return@withEndAction
                // Gentle pulse to draw the eye to the button.
                b.btnNextLevel.animate().scaleX(1.05f).scaleY(1.05f).setDuration(400L)
                    .withEndAction {
                        if (!isAdded) return@withEndAction
                        b.btnNextLevel.animate().scaleX(1f).scaleY(1f).setDuration(400L).start()
                    }.start()
            }.start()
        }
    }

    /** Pops one star in; lights it gold when [lit] is true. */
    private fun popStar(star: TextView, lit: Boolean) {
        star.animate().scaleX(1f).scaleY(1f).setDuration(450L)
            .setInterpolator(OvershootInterpolator(2f)).start()
        // Only lit stars fade from grey to gold. Unlit ones keep their colour and just shrink.
        if (lit) {
            ValueAnimator.ofObject(
                ArgbEvaluator(),
                Color.parseColor("#3A3D4A"),
                Color.parseColor("#F59E0B"),
            ).apply {
                duration = 450L
                addUpdateListener { anim -> star.setTextColor(anim.animatedValue as Int) }
            }.start()
        }
    }

    /** Rains a small burst of sparkles across the card for the celebration beat. */
    private fun burstConfetti() {
        val b = _binding ?: return
        val layer = b.confettiLayer
        val glyphs = listOf("✨", "🎊", "⭐", "🎉", "💫", "🏆")
        // The fallbacks of 800 by 1200 cover a root that has not been laid out yet.
        val width = b.root.width.takeIf { it > 0 } ?: 800
        val height = b.root.height.takeIf { it > 0 } ?: 1200
        repeat(26) {
            val tv = TextView(requireContext()).apply {
                text = glyphs.random()
                // Text size ranges from 14 up to, but not including, 28 sp. Fall time ranges from
                // 1800 to 3199 ms.
                textSize = Random.nextFloat() * 14f + 14f
                x = Random.nextFloat() * width
                y = -80f
            }
            // Each sparkle removes itself when its fall ends, so repeated bursts do not pile up
            // views in the layer.
            layer.addView(tv)
            tv.animate()
                .translationY(height + 200f)
                .rotation(Random.nextFloat() * 720f - 360f)
                .setDuration(Random.nextLong(1400L) + 1800L)
                .setInterpolator(AccelerateInterpolator(0.6f))
                .withEndAction { layer.removeView(tv) }
                .start()
        }
    }

    companion object {
        const val REQUEST_NEXT_LEVEL = "stage_victory_next_level"
        const val ARG_NEXT_LEVEL = "next_level"
        private const val ARG_STARS = "stars"
        private const val ARG_MESSAGE = "message"

        fun newInstance(
            nextLevel: Int = 2,
            stars: Int = 3,
            message: String? = null,
        ): StageVictoryDialog = StageVictoryDialog().apply {
            arguments = Bundle().apply {
                putInt(ARG_NEXT_LEVEL, nextLevel)
                // This is the same 1..3 clamp as starCount, so out-of-range input is stored
                // already corrected.
                putInt(ARG_STARS, stars.coerceIn(1, 3))
                if (message != null) putString(ARG_MESSAGE, message)
            }
        }

        /** Convenience: show the victory cinematic for the just-cleared stage. */
        fun show(
            manager: FragmentManager,
            nextLevel: Int = 2,
            stars: Int = 3,
            message: String? = null,
            onNextLevel: (() -> Unit)? = null,
        ): StageVictoryDialog {
            val dialog = newInstance(nextLevel, stars, message).apply {
                onNextLevelClick = onNextLevel
            }
            dialog.show(manager, "stage_victory")
            return dialog
        }
    }
}
