/*
 * Slides a sidebar overlay in and out and recolors its views after a theme change. Callers bind
 * the views with bindViews first, set isDashMenuPinned and panelLeftOffsetPx, then call
 * animateOpen or animateClose. Close slides are kept in a shared list so that a later animateOpen
 * can cancel them before their end actions hide the reopened sidebar. refreshTheme reloads
 * drawables and resource colors, then walks the view tree and swaps any text or tint color that
 * exactly matches a known light or dark value.
 */
package com.qualario.Dashie.halite

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Outline
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Handles open/close slide animations for the sidebar and theme refresh.
 */
class SidebarAnimationController(private val activity: Activity) {

    companion object {
        private const val TAG = "SidebarAnimation"
        /**
         * These durations drive the backdrop fade, the pinned fill slide and the panel slide, so
         * the three move together.
         */
        const val ANIMATION_OPEN_MS = 250L
        const val ANIMATION_CLOSE_MS = 200L
    }

    // Sidebar view references (bound via bindViews())
    private var sidebarOverlay: FrameLayout? = null
    private var sidebarPanel: LinearLayout? = null
    private var sidebarBackdrop: View? = null
    // Fill rect slid in behind the panel when the dash menu is pinned
    private var sidebarPinnedFill: View? = null

    // State set before calling animate methods
    var isDashMenuPinned: Boolean = false
    /**
     * This is the panel's resting translationX when open, and it is also added to the panel width
     * to size the pinned fill. With an offset of 80 and a panel width of 300, the fill is 380 px
     * wide and slides from -380 to 0.
     */
    var panelLeftOffsetPx: Int = 0

    // Close slides still running; animateOpen cancels them so their end actions can't hide a
    // reopened sidebar.
    private val closeAnimators = mutableListOf<Animator>()

    // Theme color constants for in-place text color updates (light and dark values)
    private val LIGHT_TEXT_PRIMARY = 0xFF212121.toInt()
    private val LIGHT_TEXT_SECONDARY = 0xFF757575.toInt()
    private val LIGHT_TEXT_HINT = 0xFF9E9E9E.toInt()
    private val LIGHT_TEXT_DISABLED = 0xFFBDBDBD.toInt()
    private val LIGHT_LINK_COLOR = 0xFF2196F3.toInt()
    private val LIGHT_ICON_TINT = 0xFF616161.toInt()

    /**
     * Each light value and its dark counterpart map to the same color resource, so a refresh works
     * whichever theme was active before. Only exact ARGB matches are swapped.
     */
    private val DARK_TEXT_PRIMARY = 0xFFFFFFFF.toInt()
    private val DARK_TEXT_SECONDARY = 0xFFABABAB.toInt()
    private val DARK_TEXT_HINT = 0xFF8E8E93.toInt()
    private val DARK_TEXT_DISABLED = 0xFF636366.toInt()
    private val DARK_LINK_COLOR = 0xFF64B5F6.toInt()
    private val DARK_ICON_TINT = 0xFFABABAB.toInt()

    /**
     * Provide references to the sidebar views.
     */
    fun bindViews(
        sidebarOverlay: FrameLayout?,
        sidebarPanel: LinearLayout?,
        sidebarBackdrop: View?,
        sidebarPinnedFill: View? = null
    ) {
        // Any of these may be null. Every later use is null-safe, so an unbound view is simply
        // skipped.
        this.sidebarOverlay = sidebarOverlay
        this.sidebarPanel = sidebarPanel
        this.sidebarBackdrop = sidebarBackdrop
        this.sidebarPinnedFill = sidebarPinnedFill

        sidebarPanel?.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The radius is 12 dp converted to pixels, for example 24 px at density 2.0. It is
                // recomputed each time the outline is requested, so it follows size changes.
                val radius = 12f * view.resources.displayMetrics.density
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        sidebarPanel?.clipToOutline = true
    }

    fun animateOpen(onAnimationEnd: () -> Unit = {}) {
        // Listeners are removed before cancel because cancel would otherwise fire onAnimationEnd,
        // which would hide the fill or overlay and run the close callback.
        closeAnimators.onEach { it.removeAllListeners(); it.cancel() }.clear()
        sidebarOverlay?.visibility = View.VISIBLE

        // The alpha is reset first so the backdrop always fades from fully transparent, even if a
        // close fade was cut short.
        sidebarBackdrop?.alpha = 0f
        sidebarBackdrop?.animate()?.alpha(1f)?.setDuration(ANIMATION_OPEN_MS)?.start()

        // Slide the pinned fill in alongside the panel
        if (isDashMenuPinned) {
            sidebarPinnedFill?.let { fill ->
                val panelWidth = sidebarPanel?.layoutParams?.width ?: 0
                val totalWidth = panelLeftOffsetPx + panelWidth
                // Assigning layoutParams again makes the new width take effect on the next layout
                // pass.
                fill.layoutParams = fill.layoutParams?.also { it.width = totalWidth }
                fill.visibility = View.VISIBLE
                // The offscreen start position is set before starting, so the fill does not show
                // at its old position for a frame.
                fill.translationX = -totalWidth.toFloat()
                ObjectAnimator.ofFloat(fill, "translationX", -totalWidth.toFloat(), 0f).apply {
                    duration = ANIMATION_OPEN_MS
                    interpolator = DecelerateInterpolator()
                    start()
                }
            }
        } else {
            sidebarPinnedFill?.visibility = View.GONE
        }

        sidebarPanel?.let { panel ->
            val panelWidth = panel.width.toFloat()
            // The panel slides from minus its measured width to the offset, for example from -300
            // to 80. If the panel has not been laid out yet, its width is 0 and it starts at 0.
            val targetTranslationX = panelLeftOffsetPx.toFloat()
            panel.translationX = -panelWidth
            ObjectAnimator.ofFloat(panel, "translationX", -panelWidth, targetTranslationX).apply {
                duration = ANIMATION_OPEN_MS
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The callback is tied to the panel animator, so it never runs when no
                        // panel is bound.
                        onAnimationEnd()
                    }
                })
                start()
            }
        }

        Log.i(TAG, "Sidebar open animation started (dashMenuPinned=$isDashMenuPinned)")
    }

    fun animateClose(onAnimationEnd: () -> Unit = {}) {
        // The slide starts from the open resting position rather than from the panel's current
        // translationX.
        val startX = panelLeftOffsetPx.toFloat()

        // The backdrop fade has no end action. The overlay is hidden by the panel animator's
        // listener instead.
        sidebarBackdrop?.animate()?.alpha(0f)?.setDuration(ANIMATION_CLOSE_MS)?.start()

        // Animate the filler rect out alongside the sidebar
        sidebarPinnedFill?.let { fill ->
            if (fill.visibility == View.VISIBLE) {
                // This reuses the width set by animateOpen. If there are no layout params, it
                // falls back to the measured width.
                val totalWidth = fill.layoutParams?.width ?: fill.width
                ObjectAnimator.ofFloat(fill, "translationX", 0f, -totalWidth.toFloat()).apply {
                    duration = ANIMATION_CLOSE_MS
                    interpolator = DecelerateInterpolator()
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // This is skipped when animateOpen cancels the animator, because
                            // animateOpen strips the listener first.
                            fill.visibility = View.GONE
                        }
                    })
                    // Registering the animator lets animateOpen cancel it if the sidebar is
                    // reopened mid-slide.
                    closeAnimators += this
                    start()
                }
            }
        }

        sidebarPanel?.let { panel ->
            val panelWidth = panel.width.toFloat()
            val targetTranslationX = -panelWidth
            ObjectAnimator.ofFloat(panel, "translationX", startX, targetTranslationX).apply {
                duration = ANIMATION_CLOSE_MS
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The overlay is hidden and the caller notified only here. If no panel is
                        // bound, neither happens.
                        sidebarOverlay?.visibility = View.GONE
                        onAnimationEnd()
                        Log.i(TAG, "Sidebar close animation complete")
                    }
                })
                closeAnimators += this
                start()
            }
        }

        Log.i(TAG, "Sidebar close animation started")
    }

    /**
     * Refresh all theme-dependent sidebar colors.
     */
    fun refreshTheme() {
        Log.i(TAG, "🌓 Refreshing sidebar theme colors")

        // Theme divider colors
        val sidebarDividerColor = activity.getColor(R.color.sidebar_divider)
        val sidebarDividerLightColor = activity.getColor(R.color.sidebar_divider_light)
        Log.d(
            TAG,
            "🌓 Theme colors - divider: #${Integer.toHexString(sidebarDividerColor)}, " +
                "dividerLight: #${Integer.toHexString(sidebarDividerLightColor)}"
        )

        // --- Recreate sidebar panel background to pick up new theme value ---
        sidebarPanel?.let { panel ->
            panel.background = ContextCompat.getDrawable(activity, R.drawable.bg_sidebar_panel)?.mutate()
        }
        // The rounded clip is set again after the background is replaced.
        sidebarPanel?.clipToOutline = true // Re-force rounded corners after background swap

        // --- Update sidebar header background ---
        activity.findViewById<View>(R.id.sidebarHeader)?.setBackgroundColor(
            activity.getColor(R.color.sidebar_header_background)
        )

        // Update pinned fill color
        sidebarPinnedFill?.setBackgroundColor(activity.getColor(R.color.sidebar_pinned_fill))

        // --- Re-theme all TextViews in sidebar from old colors to new colors ---
        refreshTextViewColors(sidebarPanel)

        // --- Update named dividers with the light divider color ---
        val namedDividers = listOf(
            R.id.dividerAfterHa, R.id.dividerAfterVoice,
            R.id.dividerAfterScreen, R.id.dividerAfterSystem,
            R.id.dividerAfterSettings, R.id.dividerAfterCamera,
            R.id.dividerBeforeActions
        )
        // Each id is searched across the whole activity, not just the sidebar. An id that is not
        // found is skipped.
        for (dividerId in namedDividers) {
            activity.findViewById<View>(dividerId)?.setBackgroundColor(sidebarDividerLightColor)
        }
        // This logs the size of the id list, not how many views were actually found.
        Log.d(TAG, "🌓 Refreshed ${namedDividers.size} named dividers")

        // --- Update divider views detected by height (traverse sidebar to find ~1dp views) ---
        val updatedDividers = refreshDividerColors(sidebarOverlay, sidebarDividerLightColor)
        // A named divider that is also thin gets the same color a second time, so the result does
        // not change.
        Log.d(TAG, "🌓 Refreshed $updatedDividers dividers by height detection")

        // --- Refresh action button backgrounds (action buttons use drawable, not solid color) ---
        val actionButtonIds = listOf(R.id.buttonLockApp, R.id.buttonSleep, R.id.buttonReloadPage, R.id.buttonExitApp)
        // Each button gets its own fresh, mutated border drawable, so the new theme's resources
        // are picked up without sharing state with other users of that drawable.
        for (id in actionButtonIds) {
            val btn = activity.findViewById<Button>(id)
            if (btn != null) {
                val bg = ContextCompat.getDrawable(
                    activity, R.drawable.button_border
                )
                bg?.mutate()
                btn.background = bg
                btn.invalidate()
            }
        }
        // This logs the number of ids, not the number of buttons present.
        Log.d(TAG, "🌓 Refreshed ${actionButtonIds.size} button backgrounds")

        // --- Invalidate everything to force a full redraw ---
        sidebarPanel?.invalidate()
        // A redraw is forced on both containers so views whose values did not visibly change still
        // repaint.
        sidebarOverlay?.invalidate()

    }

    /**
     * Refresh TextView colors in sidebar by swapping old theme colors for new ones.
     */
    private fun refreshTextViewColors(view: View?) {
        // This walks only the panel subtree. A Button is a TextView, so its text color is matched
        // here too. A TextView is not a ViewGroup, so the walk stops at it.
        if (view == null) return
        when (view) {
            is TextView -> {
                val current = view.currentTextColor
                // For example, text at the light primary value becomes whatever
                // R.color.text_primary resolves to in the current configuration. Any color missing
                // from the table is left unchanged.
                val newColorId = when (current) {
                    LIGHT_TEXT_PRIMARY, DARK_TEXT_PRIMARY -> R.color.text_primary
                    LIGHT_TEXT_SECONDARY, DARK_TEXT_SECONDARY -> R.color.text_secondary
                    LIGHT_TEXT_HINT, DARK_TEXT_HINT -> R.color.text_hint
                    LIGHT_TEXT_DISABLED, DARK_TEXT_DISABLED -> R.color.text_disabled
                    LIGHT_LINK_COLOR, DARK_LINK_COLOR -> R.color.link_color
                    else -> null
                }
                if (newColorId != null) {
                    view.setTextColor(activity.getColor(newColorId))
                }
            }
            is ImageView -> {
                // Only the default color of the tint list is checked, and a match is replaced by a
                // single-color list, so any per-state tint colors are dropped.
                val tint = view.imageTintList?.defaultColor
                if (tint != null) {
                    val newColorId = when (tint) {
                        // The dark icon tint and the dark secondary text value are equal, so that
                        // color always takes this first branch and becomes icon_tint.
                        LIGHT_ICON_TINT, DARK_ICON_TINT -> R.color.icon_tint
                        LIGHT_TEXT_SECONDARY, DARK_TEXT_SECONDARY -> R.color.text_secondary
                        else -> null
                    }
                    if (newColorId != null) {
                        view.imageTintList = ColorStateList.valueOf(activity.getColor(newColorId))
                    }
                }
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    // ViewGroups are only containers here. Their children are recolored, but they
                    // are not.
                    refreshTextViewColors(view.getChildAt(i))
                }
            }
        }
    }

    /**
     * Refresh divider colors in sidebar by setting background color.
     * Dividers are detected by their layout height.
     */
    private fun refreshDividerColors(view: View?, dividerLightColor: Int): Int {
        // Returns how many views in this subtree were recolored.
        if (view == null) return 0
        var count = 0
        val density = activity.resources.displayMetrics.density
        // At density 3.0, oneDpInPx is 3 and the accepted height range is 1..4. At density 1.0 or
        // 0.75, it rounds to 1 and max(2, 2) gives 1..2.
        val oneDpInPx = Math.round(1 * density)
        // A missing layoutParams, MATCH_PARENT (-1) and WRAP_CONTENT (-2) all fall outside the
        // 1-or-more range, so such views never count as dividers.
        val height = view.layoutParams?.height ?: -1

        // Check if this view is a divider (height between 1px and about 1dp)
        if (height in 1..kotlin.math.max(2, oneDpInPx + 1)) {
            // Log the divider detection for debugging
            val viewType = view.javaClass.simpleName
            Log.d(TAG, "🌓 Found divider: height=$height (1dp=${oneDpInPx}px), view=$viewType")
            // A thin ViewGroup also matches. It is recolored and its children are still searched
            // below.
            view.setBackgroundColor(dividerLightColor)
            count++
        }

        // Recursively check children
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // Counts from each child subtree are summed into this view's total.
                count += refreshDividerColors(view.getChildAt(i), dividerLightColor)
            }
        }
        return count
    }
}
