package com.qualario.Dashie.halite

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualario.Dashie.halite.sidebar.dialogs.LockDialogs

/**
 * Manages lock UI in the sidebar
 *
 * Handles:
 * - Lock icon state updates based on lock state
 * - Click on lock row to open lock settings
 * - Standalone unlock row to start the unlock flow
 * - PIN setup item with state indicator
 * - UI hide/show toggling when lock state changes
 */
class SidebarLockUIManager(
    private val activity: Activity,
    private val halitePrefs: HalitePreferences,
    private val lockDialogs: LockDialogs,
    // Collapses all sidebar sections; invoked when settings are unlocked
    private val collapseAllSections: () -> Unit
) {
    companion object {
        private const val TAG = "SidebarLockUI"
    }

    // Callback for lock state changes
    var onLockStateChanged: ((isLocked: Boolean) -> Unit)? = null
    // Callback: fires when lock-to-app setting changes
    var onLockToAppChanged: ((enabled: Boolean) -> Unit)? = null
    // Callback: fires when kiosk lock state changes
    var onKioskLockStateChanged: ((shouldLock: Boolean) -> Unit)? = null
    // Callback: fires after lock state changes so the drawer can be reconfigured
    var onDrawerLockStateChanged: (() -> Unit)? = null

    /**
     * Initialize lock UI interactions
     */
    fun setup() {
        // Without the lock row the whole setup is skipped. No dialog callbacks are wired and
        // neither display is initialised. The unlock row and PIN item are optional and only lose
        // their click handlers when absent.
        val lockRow = activity.findViewById<LinearLayout>(R.id.lockRow) ?: return
        val unlockRowStandalone = activity.findViewById<LinearLayout>(R.id.unlockRowStandalone)
        val settingPin = activity.findViewById<LinearLayout>(R.id.settingSetPin)

        // Wire lockDialogs callbacks
        lockDialogs.onLockStateChanged = { isLocked ->
            updateLockUI(isLocked)
            updateLockRowDisplay()
            onKioskLockStateChanged?.invoke(isLocked)

            // Keep lock-to-app in sync with lock-app-exit
            if (halitePrefs.lock.lockAppExit != halitePrefs.lock.lockToApp) {
                // Lock-app-exit is the source here, and lockToApp is overwritten to match it. The
                // listener fires only when the two actually differed, so a lock change with
                // already matching values raises no callback. This runs before
                // onDrawerLockStateChanged, so drawer reconfiguration sees the synced value.
                halitePrefs.lock.lockToApp = halitePrefs.lock.lockAppExit
                onLockToAppChanged?.invoke(halitePrefs.lock.lockAppExit)
            }
            onDrawerLockStateChanged?.invoke()
        }
        // Settings changes refresh only the row icon and the PIN status; section visibility is
        // left until the next lock state change.
        lockDialogs.onLockSettingsChanged = {
            updateLockRowDisplay()
            updatePinStatusDisplay()
        }

        // Setup lock row click - opens lock settings
        lockRow.setOnClickListener { lockDialogs.showLockSettingsDialog() }
        // The action buttons' Lock/Unlock App button does the same
        activity.findViewById<Button>(R.id.buttonLockApp)?.setOnClickListener { lockDialogs.showLockSettingsDialog() }

        // Setup unlock row - triggers unlock flow
        unlockRowStandalone?.setOnClickListener { lockDialogs.initiateUnlock {} }

        // Setup PIN item - click to set up PIN
        settingPin?.setOnClickListener { lockDialogs.startPinSetupFlow { updatePinStatusDisplay() } }

        // Initialize displays
        updateLockRowDisplay()
        // setup does not call updateLockUI, so section visibility stays as laid out until a lock
        // state change or an outside call.
        updatePinStatusDisplay()

        Log.i(TAG, "Lock UI setup complete")
    }

    /**
     * Update the lock row icon and text based on lock state
     * The standalone unlock row is always hidden
     */
    fun updateLockRowDisplay() {
        val lockIcon = activity.findViewById<ImageView>(R.id.lockIcon)
        val lockText = activity.findViewById<TextView>(R.id.lockStatusText)
        // The standalone row is hidden on every refresh, including the one at the end of setup, so
        // its click listener only matters if something else shows the row again.
        val unlockRowStandalone = activity.findViewById<LinearLayout>(R.id.unlockRowStandalone)

        // Hide the separate unlock row - the main lock row handles all states
        unlockRowStandalone?.visibility = View.GONE

        if (halitePrefs.lock.isLocked) {
            // LOCKED state
            lockIcon?.setImageResource(R.drawable.ic_lock)
            // Both states use the same label; only the icon tells them apart.
            lockText?.text = "Lock App"
        } else {
            // UNLOCKED state
            lockIcon?.setImageResource(R.drawable.ic_lock_open)
            lockText?.text = "Lock App"
        }
    }

    /**
     * Update UI visibility based on lock settings state
     * When settings are locked, hide settings content and show the kiosk action buttons
     * If Dash Bar is enabled, also hides the Audio and Screen sections
     */
    fun updateLockUI(animate: Boolean, onUnlockComplete: (() -> Unit)? = null) {
        // The branch is chosen only by the stored lockSettings flag; neither argument changes
        // which branch runs. onUnlockComplete fires only in the unlocked branch.
        val hideSettingsUi = halitePrefs.lock.lockSettings

        // Get UI elements
        val kioskActionButtons = activity.findViewById<LinearLayout>(R.id.kioskActionButtons) // Apps/Settings/Unlock buttons
        val exitAppButton = activity.findViewById<TextView>(R.id.buttonExitApp) // Exit App button (separate)

        // All sections
        val haSectionHeader = activity.findViewById<LinearLayout>(R.id.sectionHaHeader)
        val haSectionContent = activity.findViewById<LinearLayout>(R.id.sectionHaContent)
        val voiceSectionHeader = activity.findViewById<LinearLayout>(R.id.sectionVoiceHeader)
        val voiceSectionContent = activity.findViewById<LinearLayout>(R.id.sectionVoiceContent)
        val screenSectionHeader = activity.findViewById<LinearLayout>(R.id.sectionScreenHeader)
        val screenSectionContent = activity.findViewById<LinearLayout>(R.id.sectionScreenContent)
        val systemSectionHeader = activity.findViewById<LinearLayout>(R.id.sectionGeneralHeader)
        val systemSectionContent = activity.findViewById<LinearLayout>(R.id.sectionGeneralContent)
        val actionsSectionHeader = activity.findViewById<LinearLayout>(R.id.sectionBetaHeader)
        val actionsSectionContent = activity.findViewById<LinearLayout>(R.id.sectionBetaContent)
        val settingsSectionHeader = activity.findViewById<LinearLayout>(R.id.sectionSettingsHeader)
        val cameraStreamingInAudio = activity.findViewById<LinearLayout>(R.id.settingCameraStreamingInAudio)
        val musicPlayer = activity.findViewById<LinearLayout>(R.id.settingMusicPlayer)

        // All dividers
        val dividerAfterHa = activity.findViewById<View>(R.id.dividerAfterHa)
        val dividerAfterVoice = activity.findViewById<View>(R.id.dividerAfterVoice)
        val dividerAfterScreen = activity.findViewById<View>(R.id.dividerAfterScreen)
        val dividerAfterSystem = activity.findViewById<View>(R.id.dividerAfterSystem)
        val dividerBeforeActions = activity.findViewById<View>(R.id.dividerBeforeActions)
        val dividerAfterSettings = activity.findViewById<View>(R.id.dividerAfterSettings)

        val actionButtonsRow2 = activity.findViewById<LinearLayout>(R.id.actionButtonsRow2) // Sleep/Reload
        val lockButton = activity.findViewById<Button>(R.id.buttonLockApp) // Lock button

        if (hideSettingsUi) {
            // Hide settings content (locked state)
            val dashBarEnabled = halitePrefs.display.dashMenuEnabled
            // HA section - hidden
            haSectionHeader?.visibility = View.GONE
            haSectionContent?.visibility = View.GONE
            dividerAfterHa?.visibility = View.GONE

            // Voice section - hidden
            voiceSectionHeader?.visibility = View.GONE
            voiceSectionContent?.visibility = View.GONE
            dividerAfterVoice?.visibility = View.GONE

            // General section - hidden
            systemSectionHeader?.visibility = View.GONE
            systemSectionContent?.visibility = View.GONE
            dividerAfterSystem?.visibility = View.GONE

            // Actions section - hidden
            actionsSectionHeader?.visibility = View.GONE
            actionsSectionContent?.visibility = View.GONE
            dividerBeforeActions?.visibility = View.GONE

            // Settings section - hidden
            settingsSectionHeader?.visibility = View.GONE
            dividerAfterSettings?.visibility = View.GONE

            // Audio section - hidden with Dash Bar, otherwise shown without camera/music settings
            val audioSection = activity.findViewById<LinearLayout>(R.id.sectionAudio)
            // With Dash Bar the whole audio section goes. Without it the section stays but loses
            // its camera-streaming and music-player rows.
            if (dashBarEnabled) {
                audioSection?.visibility = View.GONE
            } else {
                audioSection?.visibility = View.VISIBLE
                cameraStreamingInAudio?.visibility = View.GONE
                musicPlayer?.visibility = View.GONE
            }

            val displayLayout = activity.findViewById<LinearLayout>(R.id.settingLayout)
            val screensaverTimeout = activity.findViewById<LinearLayout>(R.id.settingScreensaverTimeout)
            val sleepTimer = activity.findViewById<LinearLayout>(R.id.settingSleepTimer)
            val motionWake = activity.findViewById<LinearLayout>(R.id.settingMotionWake)
            val autoBrightness = activity.findViewById<LinearLayout>(R.id.settingAutoBrightness)
            val brightnessManual = activity.findViewById<LinearLayout>(R.id.settingBrightnessManual)
            // Without Dash Bar the screen section stays but is cut down to the auto and manual
            // brightness rows; layout, screensaver, sleep and motion-wake rows are hidden.
            if (dashBarEnabled) {
                // Screen section - hidden
                screenSectionHeader?.visibility = View.GONE
                screenSectionContent?.visibility = View.GONE
                dividerAfterScreen?.visibility = View.GONE
            } else {
                // Screen section shown with brightness settings only
                screenSectionHeader?.visibility = View.VISIBLE
                screenSectionContent?.visibility = View.VISIBLE
                dividerAfterScreen?.visibility = View.VISIBLE
                autoBrightness?.visibility = View.VISIBLE
                brightnessManual?.visibility = View.VISIBLE
                // Hide non-brightness settings
                displayLayout?.visibility = View.GONE
                screensaverTimeout?.visibility = View.GONE
                sleepTimer?.visibility = View.GONE
                motionWake?.visibility = View.GONE
            }

            // Action buttons: show kiosk buttons, hide the second row
            kioskActionButtons?.visibility = View.VISIBLE
            actionButtonsRow2?.visibility = View.GONE
            // The label names the action now available (unlock), while the top icon shows the
            // current locked state.
            lockButton?.text = "Unlock App"
            lockButton?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, R.drawable.ic_lock, 0, 0
            )

            Log.d(TAG, "Settings locked (dashBar=$dashBarEnabled) - Lock/Sleep buttons")
        } else {
            // Show settings content (unlocked state)
            kioskActionButtons?.visibility = View.VISIBLE
            actionButtonsRow2?.visibility = View.VISIBLE
            // The exit button is only made visible here; the locked branch leaves its visibility
            // unchanged.
            exitAppButton?.visibility = View.VISIBLE
            lockButton?.text = "Lock App"
            lockButton?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, R.drawable.ic_lock_open, 0, 0
            )

            // Collapse all sections when settings are shown
            collapseAllSections()

            // Show audio section
            val audioSection = activity.findViewById<LinearLayout>(R.id.sectionAudio)
            // Sections were collapsed just above, so the headers shown next appear closed. Section
            // contents hidden while locked are not made visible here.
            audioSection?.visibility = View.VISIBLE

            // Show section headers and dividers
            haSectionHeader?.visibility = View.VISIBLE
            dividerAfterHa?.visibility = View.VISIBLE
            voiceSectionHeader?.visibility = View.VISIBLE
            dividerAfterVoice?.visibility = View.VISIBLE
            screenSectionHeader?.visibility = View.VISIBLE
            dividerAfterScreen?.visibility = View.VISIBLE
            systemSectionHeader?.visibility = View.VISIBLE
            dividerAfterSystem?.visibility = View.VISIBLE
            actionsSectionHeader?.visibility = View.VISIBLE

            // Show all screen settings
            val displayLayout = activity.findViewById<LinearLayout>(R.id.settingLayout)
            displayLayout?.visibility = View.VISIBLE
            val screensaverTimeout = activity.findViewById<LinearLayout>(R.id.settingScreensaverTimeout)
            screensaverTimeout?.visibility = View.VISIBLE
            val sleepTimer = activity.findViewById<LinearLayout>(R.id.settingSleepTimer)
            sleepTimer?.visibility = View.VISIBLE
            val motionWake = activity.findViewById<LinearLayout>(R.id.settingMotionWake)
            motionWake?.visibility = View.VISIBLE
            dividerBeforeActions?.visibility = View.VISIBLE
            settingsSectionHeader?.visibility = View.VISIBLE
            dividerAfterSettings?.visibility = View.VISIBLE
            // Restores the camera and music rows that the locked branch hides when Dash Bar is
            // off. The brightness rows are not touched, since the locked branch only ever shows
            // them.
            cameraStreamingInAudio?.visibility = View.VISIBLE
            musicPlayer?.visibility = View.VISIBLE

            // Called after all views are restored, so the callback sees the unlocked layout.
            onUnlockComplete?.invoke()

            Log.d(TAG, "Settings unlocked - showing all controls (sections collapsed)")
        }
    }

    /**
     * Update the PIN status display
     */
    fun updatePinStatusDisplay() {
        // Does nothing when the PIN status view is absent.
        val statusText = activity.findViewById<TextView>(R.id.textPinStatus)
        statusText?.let { lockDialogs.updatePinStatusText(it) }
    }
}
