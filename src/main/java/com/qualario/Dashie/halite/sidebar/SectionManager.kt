package com.qualario.Dashie.halite.sidebar

import android.animation.ObjectAnimator
import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.qualario.Dashie.halite.R

/**
 * Manages collapsible sections in the settings sidebar.
 * Handles toggle functionality and tracks expanded/collapsed state.
 */
class SectionManager(
    private val activity: Activity
) {
    companion object {
        private const val TAG = "SectionManager"
        private const val CHEVRON_ANIMATION_MS = 200L
    }

    // Section collapse states - default all collapsed
    private val sectionCollapsed = mutableMapOf(
        "audio" to true,
        "ha" to true,
        "voice" to true,
        "screen" to true,
        "general" to true,
        "beta" to true,
        "camera" to true
    )

    /**
     * Set up all collapsible sections.
     */
    fun setupCollapsibleSections() {
        // Audio section
        setupSectionToggle(
            R.id.sectionAudioHeader,
            R.id.sectionAudioContent,
            R.id.sectionAudioChevron,
            "audio"
        )

        // Home Assistant section
        setupSectionToggle(
            R.id.sectionHaHeader,
            R.id.sectionHaContent,
            R.id.sectionHaChevron,
            "ha"
        )

        // Voice section
        setupSectionToggle(
            R.id.sectionVoiceHeader,
            R.id.sectionVoiceContent,
            R.id.sectionVoiceChevron,
            "voice"
        )

        // Screen section
        setupSectionToggle(
            R.id.sectionScreenHeader,
            R.id.sectionScreenContent,
            R.id.sectionScreenChevron,
            "screen"
        )

        // General section
        setupSectionToggle(
            R.id.sectionGeneralHeader,
            R.id.sectionGeneralContent,
            R.id.sectionGeneralChevron,
            "general"
        )

        // Beta section
        setupSectionToggle(
            R.id.sectionBetaHeader,
            R.id.sectionBetaContent,
            R.id.sectionBetaChevron,
            "beta"
        )

        // Camera section
        setupSectionToggle(
            R.id.sectionCameraHeader,
            R.id.sectionCameraContent,
            R.id.sectionCameraChevron,
            "camera"
        )
    }

    /**
     * Set up a single collapsible section.
     *
     * @param headerId View ID for the section header (clickable)
     * @param contentId View ID for the section content (to show/hide)
     * @param chevronId View ID for the chevron icon (to rotate)
     * @param key Section key for state tracking
     */
    private fun setupSectionToggle(headerId: Int, contentId: Int, chevronId: Int, key: String) {
        // The header and content are required, and the chevron is optional. A missing header or
        // content leaves the section without a listener and without its initial state.
        val header = activity.findViewById<LinearLayout>(headerId)
        val content = activity.findViewById<LinearLayout>(contentId)
        val chevron = activity.findViewById<ImageView>(chevronId)

        if (header == null) {
            Log.w(TAG, "Section header not found for: $key")
            return
        }
        if (content == null) {
            Log.w(TAG, "Section content not found for: $key")
            return
        }

        // Set up click listener: toggle the section's collapsed state with animation
        header.setOnClickListener {
            val isCurrentlyCollapsed = sectionCollapsed[key] ?: false
            val newCollapsedState = !isCurrentlyCollapsed
            // The state flips before any animation starts, so a second click during a fade toggles
            // from the new state rather than waiting for the fade to finish.
            sectionCollapsed[key] = newCollapsedState

            if (newCollapsedState) {
                // Collapse: fade out and hide
                content.animate()
                    .alpha(0f)
                    .setDuration(CHEVRON_ANIMATION_MS)
                    .withEndAction { content.visibility = View.GONE }
                    .start()
            } else {
                // Expand: show and fade in
                content.visibility = View.VISIBLE
                // A section shown for the first time was hidden without a fade and still has alpha
                // 1. Resetting to 0 makes every expand fade in from transparent.
                content.alpha = 0f
                content.animate()
                    .alpha(1f)
                    .setDuration(CHEVRON_ANIMATION_MS)
                    .start()
            }

            // Rotate chevron
            chevron?.let {
                // -90 means collapsed and 0 means expanded. The initial-state code and
                // collapseAllSections use the same angles.
                val targetRotation = if (newCollapsedState) -90f else 0f
                // The animation starts from the current rotation, so a click mid-rotation
                // continues from the angle already reached instead of jumping.
                ObjectAnimator.ofFloat(it, "rotation", it.rotation, targetRotation).apply {
                    duration = CHEVRON_ANIMATION_MS
                    start()
                }
            }

            Log.d(TAG, "Section $key collapsed = $newCollapsedState")
        }

        // Apply initial state
        val isCollapsed = sectionCollapsed[key] ?: true
        // The initial state is applied directly, without animation.
        content.visibility = if (isCollapsed) View.GONE else View.VISIBLE
        chevron?.rotation = if (isCollapsed) -90f else 0f
    }

    /**
     * Collapse all sections.
     */
    fun collapseAllSections() {
        // These keys must match the ones in sectionCollapsed and setupCollapsibleSections, or
        // state and views drift apart.
        val sections = arrayOf(
            Pair(R.id.sectionAudioContent, R.id.sectionAudioChevron) to "audio",
            Pair(R.id.sectionHaContent, R.id.sectionHaChevron) to "ha",
            Pair(R.id.sectionVoiceContent, R.id.sectionVoiceChevron) to "voice",
            Pair(R.id.sectionScreenContent, R.id.sectionScreenChevron) to "screen",
            Pair(R.id.sectionGeneralContent, R.id.sectionGeneralChevron) to "general",
            Pair(R.id.sectionBetaContent, R.id.sectionBetaChevron) to "beta",
            Pair(R.id.sectionCameraContent, R.id.sectionCameraChevron) to "camera"
        )

        sections.forEach { (ids, key) ->
            val (contentId, chevronId) = ids
            val content = activity.findViewById<LinearLayout>(contentId)
            val chevron = activity.findViewById<ImageView>(chevronId)

            // Collapses instantly with no fade. The state is recorded even when the views are not
            // found.
            sectionCollapsed[key] = true
            content?.visibility = View.GONE
            chevron?.rotation = -90f
        }

        Log.d(TAG, "All sections collapsed")
    }

    /**
     * Expand a specific section by key.
     *
     * @param sectionKey The section key (e.g., "audio", "ha", "voice")
     */
    fun expandSection(sectionKey: String) {
        // This goes through the header's click handler so that expanding reuses its state toggle
        // and animations. An already expanded section, an unknown key or a missing header does
        // nothing.
        if (sectionCollapsed[sectionKey] == true) {
            // Find the header and click it
            val headerId = when (sectionKey) {
                "audio" -> R.id.sectionAudioHeader
                "ha" -> R.id.sectionHaHeader
                "voice" -> R.id.sectionVoiceHeader
                "screen" -> R.id.sectionScreenHeader
                "general" -> R.id.sectionGeneralHeader
                "beta" -> R.id.sectionBetaHeader
                "camera" -> R.id.sectionCameraHeader
                else -> return
            }
            val header = activity.findViewById<LinearLayout>(headerId)
            header?.performClick()
        }
    }

    /**
     * Check if a section is currently collapsed.
     */
    fun isSectionCollapsed(sectionKey: String): Boolean {
        // Unknown keys are reported as collapsed.
        return sectionCollapsed[sectionKey] ?: true
    }
}
