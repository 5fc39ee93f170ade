/*
 * Keeps the sidebar's native settings views in step with HalitePreferences and passes user changes
 * on to a SettingsCallbacks owner. setupAllSettings must run first. It stores the callbacks, fills
 * every view from preferences and attaches click listeners. The refresh methods can then re-sync
 * the views later, but any part that needs callbacks is skipped until they are stored. Most rows
 * follow the same path: flip their own switch, write the preference, notify the callbacks, log.
 * Some rows instead close the sidebar and run JavaScript in the WebView to open a page of the web
 * settings. Views are looked up by id on each use, and null-safe calls mean a missing view is
 * simply skipped.
 */
package com.qualario.Dashie.halite.sidebar

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.qualario.Dashie.halite.HalitePreferences
import com.qualario.Dashie.halite.R
import com.qualario.Dashie.halite.SidebarSettingsHelper
import com.qualario.Dashie.halite.music.sendspin.SendspinPlayerService
import com.qualario.Dashie.halite.sidebar.dialogs.DialogHelper
import com.qualario.Dashie.halite.sidebar.dialogs.MusicPlayerDialogs

/**
 * Wires the settings panel of the given activity. webViewProvider may be null, or may return null
 * at call time. In either case every JavaScript navigation and sidebar-config call in this class
 * is skipped silently. halitePrefs is read on every refresh and written directly by the click
 * handlers. helper supplies the formatters, dialogs and visibility updates that this class drives.
 */
class SettingsWiring(
    private val activity: Activity,
    private val webViewProvider: (() -> WebView?)?,
    private val halitePrefs: HalitePreferences,
    private val helper: SidebarSettingsHelper
) {
    companion object {
        private const val TAG = "SettingsWiring"
    }

    // Callback for close() - called when settings navigate to webapp pages; set by the owner
    var close: () -> Unit = { }

    // Store callbacks for use in refresh methods
    private var settingsCallbacks: SettingsCallbacks? = null

    // Callback for when Dash menu offset changes (Layout preference)
    var onDashMenuOffsetChanged: ((Boolean) -> Unit)? = null

    // ==================== UI Refresh Methods ====================

    /**
     * Refresh all settings UI to match current preferences.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun refreshAllSettings() {
        // Toggles
        activity.findViewById<Switch>(R.id.switchStartOnBoot)?.isChecked = halitePrefs.sleep.startOnBoot
        // Only reflects the stored flag here. Enabling or disabling voice goes through
        // helper.handleVoiceToggle in the click handler, because that path may ask for consent.
        activity.findViewById<Switch>(R.id.switchVoiceCommands)?.isChecked = halitePrefs.voice.voiceEnabled
        // Uses the same muted-to-icon mapping as updateMicMuteIcon in setupMicMuteButton. Both
        // places must change together, or the icon will disagree after a refresh.
        activity.findViewById<ImageView>(R.id.buttonMicMute)?.setImageResource(
            if (halitePrefs.voice.micMuted) R.drawable.ic_mic_off else R.drawable.ic_mic_on
        )
        activity.findViewById<Switch>(R.id.switchSampleCollection)?.isChecked = halitePrefs.voice.sampleCollectionEnabled
        activity.findViewById<Switch>(R.id.switchDashboardTelemetry)?.isChecked = halitePrefs.performance.dashboardTelemetryEnabled
        activity.findViewById<Switch>(R.id.switchInteractionPriority)?.isChecked = halitePrefs.performance.interactionPriorityEnabled
        activity.findViewById<Switch>(R.id.switchHideSidebar)?.isChecked = halitePrefs.connection.hideSidebar
        // The Hide Header switch is backed by the hideTabs preference, not by a preference named
        // after the header.
        activity.findViewById<Switch>(R.id.switchHideHeader)?.isChecked = halitePrefs.connection.hideTabs

        // Text values
        activity.findViewById<TextView>(R.id.textLayoutValue)?.text = formatLayoutDisplay()
        // The screensaver label depends on both the timeout and the mode, so both are passed to
        // the helper.
        activity.findViewById<TextView>(R.id.textScreensaverTimeout)?.text =
            helper.formatScreensaverDisplay(halitePrefs.screensaver.screensaverTimeout, halitePrefs.screensaver.screensaverMode)
        activity.findViewById<TextView>(R.id.textCurrentUrl)?.text = helper.shortenUrl(halitePrefs.connection.haUrl)
        // The API status text is built from three preferences: enabled flag, port and password.
        // Changing any of them needs a refresh before the label updates.
        activity.findViewById<TextView>(R.id.textApiStatus)?.text =
            SidebarFormatters.formatApiStatus(halitePrefs.connection.apiEnabled, halitePrefs.connection.apiPort, halitePrefs.connection.apiPassword)
        activity.findViewById<TextView>(R.id.textMotionWakeMode)?.text = helper.formatMotionWakeMode(halitePrefs.screensaver.motionWakeMode)
        activity.findViewById<TextView>(R.id.textSleepTimerValue)?.text = halitePrefs.sleepDescription
        activity.findViewById<TextView>(R.id.textMusicPlayerStatus)?.text = getMusicPlayerStatusText()

        // Voice pipeline - show display name or AI Routing
        val pipelineText = if (halitePrefs.voice.voicePipelineMode == "ai") "AI Routing" else "HA / ${halitePrefs.voice.voicePipelineDisplayName}"
        activity.findViewById<TextView>(R.id.textVoicePipelineValue)?.text = pipelineText

        // Audio section: show/hide based on voice enabled state
        helper.updateAudioSectionVisibility(halitePrefs.voice.voiceEnabled)

        // Show responses: disabled when voice commands are off
        helper.updateShowResponsesEnabled(halitePrefs.voice.voiceEnabled)

        // Wake word model display and voice license display
        helper.updateWakeWordModelDisplay()
        // The license display, like the audio section and show-responses state above it, is keyed
        // on voiceEnabled. So one refresh after a voice toggle updates all of them.
        helper.updateVoiceLicenseDisplay(halitePrefs.voice.voiceEnabled)

        // getSystemDarkMode is an optional function on the helper. When it is unset, the
        // Dark/Light label keeps whatever text it already had.
        helper.getSystemDarkMode?.let { getIsDark ->
            val isDark = getIsDark()
            val textDarkLight = activity.findViewById<TextView>(R.id.textDarkLightMode)
            textDarkLight?.text = if (isDark) "Dark" else "Light"
        }

        // Both warning icons need the permission checks on the callbacks. Before setupAllSettings
        // has stored them, these two updates are skipped and the icons keep their current
        // visibility.
        settingsCallbacks?.let { updateMotionWakeWarning(it) }
        settingsCallbacks?.let { updateRtspWarning(it) }

        // This is a no-op while settingsCallbacks is null, because refreshMusicPlayerToggle needs
        // them to tint the icon.
        refreshMusicPlayerToggle()

        refreshAutoBrightnessUI()
        refreshRtspUI()
        // Runs last so that its Dash bar rules win. In Dash bar mode it hides the manual
        // brightness row even if refreshAutoBrightnessUI has just updated that row.
        applyQuickSettingsVisibility()
    }

    /**
     * Sync the auto-brightness switch and manual slider with current preferences.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun refreshAutoBrightnessUI() {
        val switchAutoBrightness = activity.findViewById<Switch>(R.id.switchAutoBrightness)
        val settingBrightnessManual = activity.findViewById<LinearLayout>(R.id.settingBrightnessManual)
        val seekBarBrightness = activity.findViewById<SeekBar>(R.id.seekBarBrightness)
        val textBrightnessValue = activity.findViewById<TextView>(R.id.textBrightnessValue)
        val brightnessControlsRow = activity.findViewById<LinearLayout>(R.id.brightnessControlsRow)
        val textBrightnessAutoValue = activity.findViewById<TextView>(R.id.textBrightnessAutoValue)
        val brightnessAutoSettingsRow = activity.findViewById<LinearLayout>(R.id.brightnessAutoSettingsRow)

        // Set without a listener firing, because the auto row reacts to clicks on its
        // LinearLayout, not to changes in the switch.
        switchAutoBrightness?.isChecked = halitePrefs.display.autoBrightnessEnabled

        // Falls back to 50 when no callbacks are stored yet. The slider then shows 50% rather than
        // the real screen brightness.
        val currentBrightness = settingsCallbacks?.getCurrentBrightness() ?: 50
        helper.updateBrightnessSliderVisibility(
            halitePrefs.display.autoBrightnessEnabled,
            null,
            settingBrightnessManual,
            seekBarBrightness,
            brightnessControlsRow,
            null,
            textBrightnessAutoValue,
            currentBrightness,
            brightnessAutoSettingsRow
        )

        // The slider value is only pushed in manual mode. Setting progress from code fires
        // onProgressChanged, but BrightnessSeekBarListener forwards only user drags, so this never
        // changes the screen.
        if (!halitePrefs.display.autoBrightnessEnabled) {
            seekBarBrightness?.progress = currentBrightness
            // Written as a whole percentage, for example 73 becomes "73%", matching the format
            // used by the buttons and the slider listener.
            textBrightnessValue?.text = "$currentBrightness%"
        }
    }

    /**
     * Sync the RTSP rows and the camera streaming status with current preferences and server state.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun refreshRtspUI() {
        val switchRtspEnabled = activity.findViewById<Switch>(R.id.switchRtspEnabled)
        val switchRtspMotionDetection = activity.findViewById<Switch>(R.id.switchRtspMotionDetection)
        val textRtspResolution = activity.findViewById<TextView>(R.id.textRtspResolution)
        val textRtspFps = activity.findViewById<TextView>(R.id.textRtspFps)
        val textRtspUrl = activity.findViewById<TextView>(R.id.textRtspUrl)
        val textRtspHint = activity.findViewById<TextView>(R.id.textRtspHint)
        val rtspUrlContainer = activity.findViewById<LinearLayout>(R.id.rtspUrlContainer)
        val textCameraStreamingStatus = activity.findViewById<TextView>(R.id.textCameraStreamingInAudioValue)

        // Resolution and fps are shown from preferences only. The pickers in setupRtspSettings are
        // what change them.
        switchRtspEnabled?.isChecked = halitePrefs.camera.rtspEnabled
        switchRtspMotionDetection?.isChecked = halitePrefs.camera.rtspMotionDetection
        textRtspResolution?.text = halitePrefs.camera.rtspResolution.uppercase()
        // Shown as the stored integer plus " fps", for example 15 becomes "15 fps". The fps picker
        // uses the same format.
        textRtspFps?.text = "${halitePrefs.camera.rtspFps} fps"

        val callbacks = settingsCallbacks
        // There are three states. Enabled with a running server gives "Enabled". Enabled with no
        // server yet, or with no callbacks stored, gives "Starting...". Disabled gives "Disabled".
        // The callbacks null check comes before isRtspServerRunning, so the server is never
        // queried before setup.
        val statusText = if (halitePrefs.camera.rtspEnabled && callbacks != null && callbacks.isRtspServerRunning()) {
            "Enabled"
        } else if (halitePrefs.camera.rtspEnabled) {
            "Starting..."
        } else {
            "Disabled"
        }
        textCameraStreamingStatus?.text = statusText

        // Uses the same condition as the status text, so the URL row and the Audio section status
        // always agree on which state they show.
        if (halitePrefs.camera.rtspEnabled && callbacks != null && callbacks.isRtspServerRunning()) {
            textRtspUrl?.text = callbacks.getRtspStreamUrl()
            rtspUrlContainer?.visibility = View.VISIBLE
            textRtspHint?.text = "Streaming to Home Assistant"
        } else if (halitePrefs.camera.rtspEnabled) {
            rtspUrlContainer?.visibility = View.VISIBLE
            // Unlike updateRtspUi in setupRtspSettings, this refresh shows "Starting..." and
            // schedules no recheck. The label stays until another refresh or the retry runnable
            // updates it.
            textRtspUrl?.text = "Starting..."
            textRtspHint?.text = "Starting stream..."
        } else {
            // Hiding the container leaves textRtspUrl with its last text. It is overwritten the
            // next time streaming is shown.
            rtspUrlContainer?.visibility = View.GONE
            textRtspHint?.text = "Stream camera to Home Assistant"
        }
    }

    /**
     * Show or hide quick settings rows based on HA URL, account link and Dash bar mode.
     */
    fun applyQuickSettingsVisibility() {
        // An empty haUrl is treated as having no Home Assistant connection. That hides the HA
        // section, the camera-streaming and music-player rows, and the voice pipeline row.
        val hasHaUrl = halitePrefs.connection.haUrl.isNotEmpty()
        // The Dash bar flag is the same preference that showLayoutPicker writes, so a layout
        // change must be followed by this method to update the rows.
        val isDashBarMode = halitePrefs.display.dashMenuEnabled
        val accountLinked = halitePrefs.account.isLinked

        // HA section: shown when an HA URL exists and the account is not linked
        activity.findViewById<LinearLayout>(R.id.sectionHaHeader)?.visibility =
            if (hasHaUrl && !accountLinked) View.VISIBLE else View.GONE
        // The content view is never made visible here. It is forced to GONE when it is not
        // currently VISIBLE, which turns INVISIBLE into GONE, or when the HA header is hidden.
        // Expanded content stays open only while the header is shown.
        activity.findViewById<LinearLayout>(R.id.sectionHaContent)?.let {
            if (it.visibility != View.VISIBLE || !(hasHaUrl && !accountLinked)) {
                it.visibility = View.GONE
            }
        }
        // The divider follows the same rule as the header, so no divider is left without a section
        // above it.
        activity.findViewById<View>(R.id.dividerAfterHa)?.visibility =
            if (hasHaUrl && !accountLinked) View.VISIBLE else View.GONE

        // Audio section rows
        activity.findViewById<LinearLayout>(R.id.settingCameraStreamingInAudio)?.visibility =
            if (hasHaUrl) View.VISIBLE else View.GONE
        // The music player row needs an HA URL. The separate toggle icon is governed by
        // updateMusicPlayerToggle.
        activity.findViewById<LinearLayout>(R.id.settingMusicPlayer)?.visibility =
            if (hasHaUrl) View.VISIBLE else View.GONE
        // Volume Control: only show in sidebar mode (hidden when Dash bar is on)
        activity.findViewById<LinearLayout>(R.id.settingVolume)?.visibility =
            if (isDashBarMode) View.GONE else View.VISIBLE

        // Audio section visibility: hidden only in dash bar mode without an HA URL
        val showAudio = hasHaUrl || !isDashBarMode
        // The cases are: HA URL set gives shown. No URL with the sidebar layout gives shown,
        // because the volume row is still there. No URL with the Dash bar gives hidden, because
        // every row in the section is gone.
        activity.findViewById<LinearLayout>(R.id.sectionAudio)?.visibility =
            if (showAudio) View.VISIBLE else View.GONE
        // Voice & AI: Pipeline visible only with an HA URL, wake word model row hidden
        activity.findViewById<LinearLayout>(R.id.settingVoicePipeline)?.visibility =
            if (hasHaUrl) View.VISIBLE else View.GONE
        // Always hidden here, whatever the preferences. Because this runs after the wake word
        // display update in refreshAllSettings, this setting wins.
        activity.findViewById<LinearLayout>(R.id.settingWakeWordModel)?.visibility = View.GONE

        // Display section: In Dash bar mode, hide sidebar-specific items
        if (isDashBarMode) {
            // These rows are hidden in Dash bar mode. Out of it the auto row is shown again here;
            // the manual row follows the auto brightness state (refreshAutoBrightnessUI).
            activity.findViewById<LinearLayout>(R.id.settingAutoBrightness)?.visibility = View.GONE
            // The manual row is also hidden here so that it does not appear under a hidden auto
            // row in Dash bar mode.
            activity.findViewById<LinearLayout>(R.id.settingBrightnessManual)?.visibility = View.GONE
        } else {
            // Only the auto row is restored. The manual row is left as refreshAutoBrightnessUI or
            // the auto toggle set it, so manual mode can still show the slider.
            activity.findViewById<LinearLayout>(R.id.settingAutoBrightness)?.visibility = View.VISIBLE
        }

        Log.d(TAG, "Quick settings visibility: ha=$hasHaUrl, dashBar=$isDashBarMode, linked=$accountLinked")
    }

    /**
     * Sets up the brightness views once, from permission state and the current screen brightness.
     * It then attaches the auto toggle, the configure button, the -/+ buttons and the slider
     * listener. Every listener reads permission and brightness live through the callbacks, not
     * from the values captured here.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun setupBrightnessControls(callbacks: SettingsCallbacks) {
        val switchAutoBrightness = activity.findViewById<Switch>(R.id.switchAutoBrightness)
        val settingBrightnessManual = activity.findViewById<LinearLayout>(R.id.settingBrightnessManual)
        val seekBarBrightness = activity.findViewById<SeekBar>(R.id.seekBarBrightness)
        val textBrightnessValue = activity.findViewById<TextView>(R.id.textBrightnessValue)
        val textBrightnessAutoLabel = activity.findViewById<TextView>(R.id.textBrightnessAutoLabel)
        val textEnableBrightnessControl = activity.findViewById<TextView>(R.id.textEnableBrightnessControl)
        val buttonBrightnessMinus = activity.findViewById<ImageView>(R.id.buttonBrightnessMinus)
        val buttonBrightnessPlus = activity.findViewById<ImageView>(R.id.buttonBrightnessPlus)
        val brightnessControlsRow = activity.findViewById<LinearLayout>(R.id.brightnessControlsRow)
        val buttonDarkLightToggle = activity.findViewById<LinearLayout>(R.id.buttonDarkLightToggle)
        val textBrightnessAutoValue = activity.findViewById<TextView>(R.id.textBrightnessAutoValue)
        val brightnessAutoSettingsRow = activity.findViewById<LinearLayout>(R.id.brightnessAutoSettingsRow)
        val buttonAutoBrightnessSettings = activity.findViewById<Button>(R.id.buttonAutoBrightnessSettingsInline)

        // Debug: Check if views are found
        Log.i(TAG, "🔆 Brightness UI: switch=${switchAutoBrightness != null}, manual=${seekBarBrightness != null}, settingsRow=${brightnessAutoSettingsRow != null}")

        // Initialize permission-related UI state
        val canControlBrightness = callbacks.canWriteBrightnessSettings()
        // Lays out the rows for the current permission. For example, when brightness cannot be
        // written, the helper receives the switch, slider and dark/light button to adjust.
        helper.updateBrightnessPermissionUI(
            canControlBrightness,
            textBrightnessAutoLabel,
            switchAutoBrightness,
            textEnableBrightnessControl,
            settingBrightnessManual,
            null,
            seekBarBrightness,
            brightnessControlsRow,
            buttonDarkLightToggle
        )

        // Initialize manual slider value from current screen brightness
        val currentBrightness = callbacks.getCurrentBrightness()
        // This programmatic progress change fires the slider listener. The listener ignores
        // non-user changes, so setup does not write brightness back.
        seekBarBrightness?.progress = currentBrightness
        textBrightnessValue?.text = "$currentBrightness%"

        // Initialize auto brightness state
        switchAutoBrightness?.isChecked = halitePrefs.display.autoBrightnessEnabled
        // The auto/manual rows are arranged only when brightness can be written. Without
        // permission, the layout chosen by updateBrightnessPermissionUI stays as it is.
        if (canControlBrightness) {
            helper.updateBrightnessSliderVisibility(
                halitePrefs.display.autoBrightnessEnabled,
                null,
                settingBrightnessManual,
                seekBarBrightness,
                brightnessControlsRow,
                null,
                textBrightnessAutoValue,
                currentBrightness,
                brightnessAutoSettingsRow
            )
        }

        // Auto brightness toggle
        activity.findViewById<LinearLayout>(R.id.settingAutoBrightness)?.setOnClickListener {
            // The touchscreen feature is the only device check used here. It decides whether a
            // click without permission offers the permission dialog or does nothing.
            val supportsBrightness = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

            // Permission is checked again at click time, because it may be granted or revoked
            // after setup. The switch and preference change only when brightness can be written.
            if (!callbacks.canWriteBrightnessSettings()) {
                if (!supportsBrightness) return@setOnClickListener
                // If the user confirms and requestBrightnessPermission returns false, a long toast
                // reports that brightness settings are not available.
                helper.showBrightnessPermissionDialog {
                    if (!callbacks.requestBrightnessPermission()) {
                        Toast.makeText(activity, "Brightness settings not available on this device", Toast.LENGTH_LONG).show()
                    }
                }
                return@setOnClickListener
            }

            // The whole row is the click target, so the switch is flipped by hand. The preference
            // is written from the switch's new state.
            switchAutoBrightness?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.display.autoBrightnessEnabled = switch.isChecked

                // Read after the preference is written but before onAutoBrightnessChanged runs.
                // When switching auto off, the slider therefore shows the brightness auto mode had
                // set.
                val currentBright = callbacks.getCurrentBrightness()
                helper.updateBrightnessSliderVisibility(
                    switch.isChecked,
                    null,
                    settingBrightnessManual,
                    seekBarBrightness,
                    brightnessControlsRow,
                    null,
                    textBrightnessAutoValue,
                    currentBright,
                    brightnessAutoSettingsRow
                )

                val minBright = halitePrefs.display.autoBrightnessMin
                val maxBright = halitePrefs.display.autoBrightnessMax
                val curve = halitePrefs.display.autoBrightnessCurve
                // The owner receives the new state together with the stored min, max and curve.
                // Those are edited through showAutoBrightnessSettingsDialog, not here.
                callbacks.onAutoBrightnessChanged(switch.isChecked, minBright, maxBright, curve)

                if (!switch.isChecked) {
                    // Syncs the slider to the last brightness when returning to manual mode. As
                    // above, the listener does not forward this programmatic change.
                    seekBarBrightness?.progress = currentBright
                    textBrightnessValue?.text = "$currentBright%"
                    Log.d(TAG, "🔆 Auto brightness OFF, current brightness = $currentBright%")
                } else {
                    Log.i(TAG, "🔆 Auto brightness ON")
                }
            }
        }

        // Auto-brightness configure button
        buttonAutoBrightnessSettings?.setOnClickListener {
            // The helper receives the callbacks, so the dialog can apply its min, max and curve
            // changes itself.
            helper.showAutoBrightnessSettingsDialog(callbacks)
        }

        // Brightness minus/plus buttons (snap to the nearest 10, then step by 10)
        buttonBrightnessMinus?.setOnClickListener {
            // Falls back to 50 only when the slider view is missing. In that case the label and
            // callback still get a computed value.
            val currentProgress = seekBarBrightness?.progress ?: 50
            // Rounds to the nearest multiple of 10, then subtracts 10 and clamps to 0..100. For
            // 47: (52/10)*10 = 50, minus 10 gives 40. For 44: 49/10 = 4, so 40 minus 10 gives 30.
            // For 3: 0 minus 10 gives -10, clamped to 0.
            val newProgress = ((currentProgress + 5) / 10 * 10 - 10).coerceIn(0, 100)
            seekBarBrightness?.progress = newProgress
            textBrightnessValue?.text = "$newProgress%"
            // The button reports its own change, because the slider listener skips programmatic
            // progress updates such as the one just made.
            callbacks.onManualBrightnessChanged(newProgress)
            Log.i(TAG, "🔆 Brightness -: $currentProgress% -> $newProgress%")
        }

        buttonBrightnessPlus?.setOnClickListener {
            val currentProgress = seekBarBrightness?.progress ?: 50
            // Rounds to the nearest 10, adds 10 and clamps. For 47: 50 + 10 gives 60. For 96:
            // (101/10)*10 = 100, plus 10 gives 110, clamped to 100. At 100 a press leaves the
            // value at 100 and still calls the callback.
            val newProgress = ((currentProgress + 5) / 10 * 10 + 10).coerceIn(0, 100)
            seekBarBrightness?.progress = newProgress
            textBrightnessValue?.text = "$newProgress%"
            callbacks.onManualBrightnessChanged(newProgress)
            Log.i(TAG, "🔆 Brightness +: $currentProgress% -> $newProgress%")
        }

        // Manual brightness slider listener. Setting progress in code also fires
        // onProgressChanged. That happens in the refresh methods and the +/- buttons. Only user
        // drags are forwarded, so a refresh never pushes brightness back out. The buttons report
        // their own change explicitly.
        seekBarBrightness?.setOnSeekBarChangeListener(BrightnessSeekBarListener(textBrightnessValue, callbacks))
    }

    /**
     * Refresh brightness UI when permission state changes.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun refreshBrightnessPermissionUI(canControlBrightness: Boolean, currentBrightness: Int) {
        // Takes permission and brightness from the caller instead of settingsCallbacks, so it
        // works even before setupAllSettings. The owner can call it after returning from the
        // system permission screen.
        val switchAutoBrightness = activity.findViewById<Switch>(R.id.switchAutoBrightness)
        val settingBrightnessManual = activity.findViewById<LinearLayout>(R.id.settingBrightnessManual)
        val seekBarBrightness = activity.findViewById<SeekBar>(R.id.seekBarBrightness)
        val textBrightnessValue = activity.findViewById<TextView>(R.id.textBrightnessValue)
        val textBrightnessAutoLabel = activity.findViewById<TextView>(R.id.textBrightnessAutoLabel)
        val textEnableBrightnessControl = activity.findViewById<TextView>(R.id.textEnableBrightnessControl)
        val brightnessControlsRow = activity.findViewById<LinearLayout>(R.id.brightnessControlsRow)
        val buttonDarkLightToggle = activity.findViewById<LinearLayout>(R.id.buttonDarkLightToggle)
        val textBrightnessAutoValue = activity.findViewById<TextView>(R.id.textBrightnessAutoValue)
        val brightnessAutoSettingsRow = activity.findViewById<LinearLayout>(R.id.brightnessAutoSettingsRow)

        // Always re-applies the permission layout, including when permission has been lost. Then
        // the slider state below is not touched.
        helper.updateBrightnessPermissionUI(
            canControlBrightness,
            textBrightnessAutoLabel,
            switchAutoBrightness,
            textEnableBrightnessControl,
            settingBrightnessManual,
            null,
            seekBarBrightness,
            brightnessControlsRow,
            buttonDarkLightToggle
        )

        // Also refresh slider state if permission was just granted
        if (canControlBrightness) {
            // Runs only when permission is now held. It loads the caller's brightness into the
            // slider and label, then restores the auto or manual layout from the stored
            // preference.
            seekBarBrightness?.progress = currentBrightness
            textBrightnessValue?.text = "$currentBrightness%"
            helper.updateBrightnessSliderVisibility(
                halitePrefs.display.autoBrightnessEnabled,
                null,
                settingBrightnessManual,
                seekBarBrightness,
                brightnessControlsRow,
                null,
                textBrightnessAutoValue,
                currentBrightness,
                brightnessAutoSettingsRow
            )
        }
    }

    /**
     * Refresh the music player toggle image view to reflect the current music player state.
     */
    fun refreshMusicPlayerToggle() {
        // The icon is looked up on every call, so refreshing after the view is recreated still
        // reaches the current view.
        val img = activity.findViewById<ImageView>(R.id.buttonMusicPlayerToggle)
        // Does nothing until setupAllSettings stores the callbacks, because the tint depends on
        // isMusicPlayerVisible.
        settingsCallbacks?.let { updateMusicPlayerToggle(img, it) }
    }

    // ==================== Dark/Light Mode Toggle ====================

    /**
     * Setup the Dark/Light mode toggle button.
     *
     * On Amazon devices only the brightness icon is shown and the toggle is disabled.
     */
    private fun setupDarkLightModeToggle(callbacks: SettingsCallbacks) {
        // A local helper shared by the initial label and the click handler, so both use the same
        // "Dark"/"Light" text.
        fun updateDarkLightLabel(textView: TextView?, isDark: Boolean) {
            textView?.text = if (isDark) "Dark" else "Light"
        }

        val buttonDarkLightToggle = activity.findViewById<LinearLayout>(R.id.buttonDarkLightToggle)
        val textDarkLightMode = activity.findViewById<TextView>(R.id.textDarkLightMode)
        val iconDarkLightMode = activity.findViewById<ImageView>(R.id.iconDarkLightMode)

        // Read only for the log line. The click handler checks canWriteSecureSettings again on
        // every tap.
        val canWrite = callbacks.canWriteSecureSettings()
        // Compares the manufacturer ignoring case, so "amazon" or "AMAZON" also take the icon-only
        // path.
        val isAmazon = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

        // Debug: Check permission status
        Log.i(TAG, "🌓 Dark mode permission check: canWriteSecureSettings=$canWrite, isAmazon=$isAmazon, manufacturer=${Build.MANUFACTURER}")

        // Handle Amazon devices - dark mode doesn't work
        if (isAmazon) {
            // On these devices the icon is changed, the label is hidden and the listener is set to
            // null. Any earlier handler is removed, and the method returns before the label is
            // read.
            iconDarkLightMode?.setImageResource(R.drawable.ic_brightness)
            textDarkLightMode?.visibility = View.GONE
            buttonDarkLightToggle?.isClickable = false
            buttonDarkLightToggle?.isFocusable = false
            buttonDarkLightToggle?.setOnClickListener(null)
            Log.i(TAG, "🌓 Amazon device detected - showing brightness icon only (dark mode not supported)")
            return
        }

        // Normal device - full functionality
        val currentDarkMode = callbacks.isSystemDarkMode()
        // The label starts from the real system state reported by the callbacks, not from a stored
        // preference.
        updateDarkLightLabel(textDarkLightMode, currentDarkMode)
        Log.i(TAG, "🌓 Dark mode current state: $currentDarkMode, canWrite=$canWrite")

        // Without secure-settings permission, a tap only shows the permission dialog and leaves
        // the mode and label unchanged.
        buttonDarkLightToggle?.setOnClickListener {
            // Check if we have WRITE_SECURE_SETTINGS permission BEFORE attempting toggle
            if (!callbacks.canWriteSecureSettings()) {
                // Show the permission dialog
                helper.showDarkModePermissionDialog()
                return@setOnClickListener
            }

            // The current mode is read from the system on every tap, so a change made outside this
            // sidebar is reversed correctly.
            val isDarkMode = callbacks.isSystemDarkMode()
            val newDarkMode = !isDarkMode

            // The label is updated straight after this call, from the requested value. It does not
            // wait for the system to confirm the change.
            callbacks.onDarkModeChanged(newDarkMode)

            // Update label immediately
            updateDarkLightLabel(textDarkLightMode, newDarkMode)
            Log.i(TAG, "🌓 Dark mode toggled: $isDarkMode -> $newDarkMode")
        }
    }

    // ==================== Main Setup Method ====================

    /**
     * Setup all settings event handlers.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun setupAllSettings(callbacks: SettingsCallbacks) {
        // Store callbacks for use in refresh methods
        settingsCallbacks = callbacks

        // Configure helper with callbacks
        helper.setSettingsCallbacks(callbacks)
        // Changes that the helper makes to voice enablement reach the owner through this callback,
        // in addition to the explicit consent callback at the voice row.
        helper.setOnVoiceEnabledChanged { enabled ->
            callbacks.onVoiceEnabledChanged(enabled)
        }

        // Setup toggles
        val switchStartOnBoot = activity.findViewById<Switch>(R.id.switchStartOnBoot)
        // Looked up once and captured by the click handlers below. Rebuilding these views
        // therefore needs setupAllSettings to run again.
        val switchVoiceCommands = activity.findViewById<Switch>(R.id.switchVoiceCommands)
        val switchSampleCollection = activity.findViewById<Switch>(R.id.switchSampleCollection)
        val switchDashboardTelemetry = activity.findViewById<Switch>(R.id.switchDashboardTelemetry)
        val switchInteractionPriority = activity.findViewById<Switch>(R.id.switchInteractionPriority)
        val switchHideSidebar = activity.findViewById<Switch>(R.id.switchHideSidebar)
        val switchHideHeader = activity.findViewById<Switch>(R.id.switchHideHeader)

        // Setup text displays
        val textScreensaverTimeout = activity.findViewById<TextView>(R.id.textScreensaverTimeout)
        val textCurrentUrl = activity.findViewById<TextView>(R.id.textCurrentUrl)
        val textApiStatus = activity.findViewById<TextView>(R.id.textApiStatus)
        val textMotionWakeMode = activity.findViewById<TextView>(R.id.textMotionWakeMode)
        val textSleepTimerValue = activity.findViewById<TextView>(R.id.textSleepTimerValue)
        val textVoicePipelineValue = activity.findViewById<TextView>(R.id.textVoicePipelineValue)
        val textMusicPlayerStatus = activity.findViewById<TextView>(R.id.textMusicPlayerStatus)
        val buttonMusicPlayerToggle = activity.findViewById<ImageView>(R.id.buttonMusicPlayerToggle)

        // Initialize toggle states
        switchStartOnBoot?.isChecked = halitePrefs.sleep.startOnBoot
        // These are the same initial values that refreshAllSettings writes. A new preference shown
        // here must be added in both places.
        switchVoiceCommands?.isChecked = halitePrefs.voice.voiceEnabled
        textMusicPlayerStatus?.text = getMusicPlayerStatusText()
        // Uses the callbacks passed in, so the toggle is tinted correctly even on this first run.
        updateMusicPlayerToggle(buttonMusicPlayerToggle, callbacks)
        switchSampleCollection?.isChecked = halitePrefs.voice.sampleCollectionEnabled
        switchDashboardTelemetry?.isChecked = halitePrefs.performance.dashboardTelemetryEnabled
        switchInteractionPriority?.isChecked = halitePrefs.performance.interactionPriorityEnabled
        switchHideSidebar?.isChecked = halitePrefs.connection.hideSidebar
        switchHideHeader?.isChecked = halitePrefs.connection.hideTabs

        // Initialize text displays
        textScreensaverTimeout?.text = helper.formatScreensaverDisplay(halitePrefs.screensaver.screensaverTimeout, halitePrefs.screensaver.screensaverMode)
        // The HA URL is shortened for display only. The full value stays in preferences.
        textCurrentUrl?.text = helper.shortenUrl(halitePrefs.connection.haUrl)
        textApiStatus?.text = SidebarFormatters.formatApiStatus(halitePrefs.connection.apiEnabled, halitePrefs.connection.apiPort, halitePrefs.connection.apiPassword)
        textMotionWakeMode?.text = helper.formatMotionWakeMode(halitePrefs.screensaver.motionWakeMode)
        // The sleep label is precomputed by the preferences, so this class does not format it.
        textSleepTimerValue?.text = halitePrefs.sleepDescription
        // Show pipeline display name or AI Routing
        textVoicePipelineValue?.text = if (halitePrefs.voice.voicePipelineMode == "ai") "AI Routing" else "HA / ${halitePrefs.voice.voicePipelineDisplayName}"

        // Initialize voice commands dependent states
        helper.updateAudioSectionVisibility(halitePrefs.voice.voiceEnabled)
        // This must follow the voice switch initialisation, since both helper calls use the same
        // voiceEnabled value.
        helper.updateShowResponsesEnabled(halitePrefs.voice.voiceEnabled)

        // Show warning if motion wake mode is camera but permission not granted
        updateMotionWakeWarning(callbacks)

        // Show warning if RTSP is enabled but camera/mic permissions not granted
        updateRtspWarning(callbacks)

        // Setup brightness controls
        setupBrightnessControls(callbacks)

        // Setup Dark/Light mode toggle
        setupDarkLightModeToggle(callbacks)

        // Layout
        val textLayoutValue = activity.findViewById<TextView>(R.id.textLayoutValue)
        // The same formatter as the layout picker's Save, so the row text matches the dialog
        // outcome.
        textLayoutValue?.text = formatLayoutDisplay()
        // The label view is captured so that the picker can rewrite it after Save.
        activity.findViewById<LinearLayout>(R.id.settingLayout)?.setOnClickListener {
            showLayoutPicker(textLayoutValue)
        }

        // Home section
        // Screensaver and sleep settings - navigate to webapp settings page
        activity.findViewById<LinearLayout>(R.id.settingScreensaverTimeout)?.setOnClickListener {
            // Closes the sidebar before navigating. The script awaits Settings.show(), then opens
            // 'display' followed by 'display-screensaver'. If window.Settings is absent, nothing
            // happens, and the result is discarded.
            Log.i(TAG, "🖥️ Opening screensaver settings (webapp)")
            close()
            getWebView()?.evaluateJavascript(
                "(async function() {\n" +
                "    if (window.Settings) {\n" +
                "        await window.Settings.show();\n" +
                "        window.Settings.orchestrator.navigateToPage('display');\n" +
                "        window.Settings.orchestrator.navigateToPage('display-screensaver');\n" +
                "    }\n" +
                "})()"
            , null)
        }
        // The picker updates the label itself. After the owner applies the mode, the warning is
        // re-evaluated, because camera and face modes need camera permission.
        activity.findViewById<LinearLayout>(R.id.settingMotionWake)?.setOnClickListener {
            helper.showMotionWakeModePicker(textMotionWakeMode) { mode ->
                callbacks.onMotionWakeModeChanged(mode)
                updateMotionWakeWarning(callbacks)
            }
        }
        // Uses the same pattern as the screensaver row, but the second page is 'display-sleep'.
        activity.findViewById<LinearLayout>(R.id.settingSleepTimer)?.setOnClickListener {
            Log.i(TAG, "🌙 Opening sleep settings (webapp)")
            close()
            getWebView()?.evaluateJavascript(
                "(async function() {\n" +
                "    if (window.Settings) {\n" +
                "        await window.Settings.show();\n" +
                "        window.Settings.orchestrator.navigateToPage('display');\n" +
                "        window.Settings.orchestrator.navigateToPage('display-sleep');\n" +
                "    }\n" +
                "})()"
            , null)
        }

        // Camera Streaming row in Audio - forwards to the Camera Streaming row
        activity.findViewById<LinearLayout>(R.id.settingCameraStreamingInAudio)?.setOnClickListener {
            // Forwards the tap by running whatever click handler the Camera Streaming row has. If
            // that view is not found, nothing happens.
            activity.findViewById<LinearLayout>(R.id.settingCameraStreaming)?.performClick()
        }

        // Settings section
        // Header navigates to webapp Settings
        activity.findViewById<LinearLayout>(R.id.sectionSettingsHeader)?.let { header ->
            header.setOnClickListener {
                // The header opens only the top of the web Settings, with no page navigation after
                // show().
                Log.i(TAG, "⚙️ Opening webapp settings")
                close()
                getWebView()?.evaluateJavascript(
                    "(async function() {\n" +
                    "    if (window.Settings) {\n" +
                    "        await window.Settings.show();\n" +
                    "    }\n" +
                    "})()"
                , null)
            }
            // Logged only when the header view exists and the listener was attached.
            Log.i(TAG, "Settings header click listener attached (webapp)")
        }
        // Flip, persist, notify. The preference is written before onStartOnBootChanged, so the
        // owner can read the new value.
        activity.findViewById<LinearLayout>(R.id.settingStartOnBoot)?.setOnClickListener {
            switchStartOnBoot?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.sleep.startOnBoot = switch.isChecked
                callbacks.onStartOnBootChanged(switch.isChecked)
                Log.i(TAG, "🔧 Start on boot = ${switch.isChecked}")
            }
        }

        // Voice commands toggle with consent dialog
        activity.findViewById<LinearLayout>(R.id.settingVoiceCommands)?.setOnClickListener {
            // The helper decides whether to show consent and whether to flip the switch. The
            // lambda runs only on its confirmation path, and reports that voice was enabled.
            switchVoiceCommands?.let { switch ->
                helper.handleVoiceToggle(switch) {
                    callbacks.onVoiceEnabledChanged(true)
                }
            }
        }

        // Voice Pipeline setting - opens native pipeline settings dialog
        activity.findViewById<LinearLayout>(R.id.settingVoicePipeline)?.setOnClickListener {
            Log.i(TAG, "🎙️ Pipeline row clicked - opening native dialog")
            // Without the addon, the pipeline dialog is never opened. A short toast explains
            // instead.
            if (!halitePrefs.connection.isAddonEnabled) {
                android.widget.Toast.makeText(
                    activity,
                    "Voice & AI settings require Dashie addon",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else {
                helper.showPipelineSettingsDialog()
            }
        }

        // Music Player settings dialog
        activity.findViewById<LinearLayout>(R.id.settingMusicPlayer)?.setOnClickListener {
            // A new dialogs object is built on every tap, with the WebView current at that moment
            // and shell relay chosen by whether an addon URL is stored.
            val dialogs = MusicPlayerDialogs(activity, halitePrefs)
            dialogs.setWebView(getWebView())
            dialogs.setUseShellRelay(halitePrefs.connection.hasAddonUrl)
            // After either kind of change, the status text and toggle icon are rebuilt from
            // preferences, after the owner has been told.
            dialogs.setOnMusicPlayerEnabledChanged { enabled ->
                callbacks.onMusicPlayerEnabledChanged(enabled)
                textMusicPlayerStatus?.text = getMusicPlayerStatusText()
                updateMusicPlayerToggle(buttonMusicPlayerToggle, callbacks)
            }
            dialogs.setOnMusicPlayerEntityChanged { entityId ->
                callbacks.onMusicPlayerEntityChanged(entityId)
                textMusicPlayerStatus?.text = getMusicPlayerStatusText()
                updateMusicPlayerToggle(buttonMusicPlayerToggle, callbacks)
            }
            dialogs.showMusicPlayerSettingsDialog()
        }

        // Music player toggle button - show/hide the embedded music player view
        buttonMusicPlayerToggle?.setOnClickListener {
            // Hiding is always allowed. Showing requires either an active Sendspin client or a
            // Music Assistant token.
            if (callbacks.isMusicPlayerVisible()) {
                Log.i(TAG, "🎵 Hide music player clicked")
                callbacks.onHideMusicPlayer()
            } else {
                // Show music player if Sendspin local playback is
                // active even without Music Assistant configured.
                val sendspinActive = SendspinPlayerService.activeClient != null
                // Both sources are missing, so a toast is shown and the click returns before the
                // icon refresh below.
                if (!sendspinActive && !halitePrefs.connection.hasMaApiToken) {
                    Log.w(TAG, "🎵 Show music player clicked — unavailable (no MA token, no Sendspin)")
                    android.widget.Toast.makeText(activity, "Music player unavailable", android.widget.Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                Log.i(TAG, "🎵 Show music player clicked")
                callbacks.onShowMusicPlayer()
            }
            // Re-tints the icon after a hide or show, so it turns orange when the player is
            // visible and icon_tint otherwise.
            updateMusicPlayerToggle(buttonMusicPlayerToggle, callbacks)
        }

        // Microphone mute toggle button
        setupMicMuteButton(callbacks)

        // Turning on goes through a consent dialog that receives the switch. Its lambda reports
        // true. Turning off needs no consent: the switch, preference and callback are set to false
        // at once.
        activity.findViewById<LinearLayout>(R.id.settingSampleCollection)?.setOnClickListener {
            switchSampleCollection?.let { switch ->
                if (!switch.isChecked) {
                    helper.showSampleCollectionConsentDialog(switch) {
                        callbacks.onSampleCollectionChanged(true)
                    }
                } else {
                    switch.isChecked = false
                    halitePrefs.voice.sampleCollectionEnabled = false
                    callbacks.onSampleCollectionChanged(false)
                    Log.i(TAG, "🎤 Sample collection = false")
                }
            }
        }

        // Follows the same consent rule as sample collection. Enabling waits for the dialog, while
        // disabling writes false and notifies at once.
        activity.findViewById<LinearLayout>(R.id.settingDashboardTelemetry)?.setOnClickListener {
            switchDashboardTelemetry?.let { switch ->
                if (!switch.isChecked) {
                    helper.showDashboardTelemetryConsentDialog(switch) {
                        callbacks.onDashboardTelemetryChanged(true)
                    }
                } else {
                    switch.isChecked = false
                    halitePrefs.performance.dashboardTelemetryEnabled = false
                    callbacks.onDashboardTelemetryChanged(false)
                    Log.i(TAG, "📊 Dashboard telemetry = false")
                }
            }
        }

        // Plain flip-persist-notify with no consent step. The toast appears only when enabling, as
        // the setting applies after a page reload.
        activity.findViewById<LinearLayout>(R.id.settingInteractionPriority)?.setOnClickListener {
            switchInteractionPriority?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.performance.interactionPriorityEnabled = switch.isChecked
                callbacks.onInteractionPriorityChanged(switch.isChecked)
                Log.i(TAG, "⚡ Interaction priority = ${switch.isChecked}")
                if (switch.isChecked) {
                    android.widget.Toast.makeText(activity, "Interaction priority enabled - reload page to apply", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }

        // This display is shown once here, although applyQuickSettingsVisibility later hides the
        // wake word model row.
        helper.updateWakeWordModelDisplay()

        // Set up wake word model tap handler
        helper.setupWakeWordModelTapHandler()

        // Support
        activity.findViewById<LinearLayout>(R.id.settingChangeUrl)?.setOnClickListener { callbacks.onUrlChangeRequested() }
        // The helper owns the API dialog. The API status label updates only on a later
        // refreshAllSettings.
        activity.findViewById<LinearLayout>(R.id.settingApiSettings)?.setOnClickListener { helper.showApiSettingsDialog() }
        // After persisting and notifying, this asks the owner for a restart with a reload message,
        // because the change is not applied live.
        activity.findViewById<LinearLayout>(R.id.settingHideSidebar)?.setOnClickListener {
            switchHideSidebar?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.connection.hideSidebar = switch.isChecked
                callbacks.onHideSidebarChanged(switch.isChecked)
                Log.i(TAG, "🔧 Hide sidebar = ${switch.isChecked}")
                callbacks.onRestartRequired("Reload page to apply sidebar visibility change.")
            }
        }
        // Writes hideTabs, like the refresh, and also asks for a reload with a header-specific
        // message.
        activity.findViewById<LinearLayout>(R.id.settingHideHeader)?.setOnClickListener {
            switchHideHeader?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.connection.hideTabs = switch.isChecked
                callbacks.onHideHeaderChanged(switch.isChecked)
                Log.i(TAG, "🔧 Hide header = ${switch.isChecked}")
                callbacks.onRestartRequired("Reload page to apply header visibility change.")
            }
        }

        // Device ID display
        helper.setupDeviceIdDisplay()

        // Voice license display
        helper.updateVoiceLicenseDisplay(halitePrefs.voice.voiceEnabled)

        // Camera Streaming
        setupRtspSettings(callbacks)
        // Closes the sidebar and calls window.openSettingsToPage('voice') if it exists, without
        // awaiting anything.
        activity.findViewById<LinearLayout>(R.id.settingAllVoiceSettings)?.setOnClickListener {
            // Open webapp to Voice & AI page
            close()
            getWebView()?.evaluateJavascript(
                "if (window.openSettingsToPage) window.openSettingsToPage('voice');",
                null
            )
        }

        // Quick settings visibility
        applyQuickSettingsVisibility()

        // Reached only after every listener above has been attached, including the RTSP and
        // quick-settings steps.
        Log.i(TAG, "All settings handlers configured")
    }

    // ==================== RTSP Settings ====================

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun setupRtspSettings(callbacks: SettingsCallbacks) {
        // These views are captured by the local updateRtspUi function and the pickers, so all RTSP
        // updates in this setup write to the same instances.
        val switchRtspEnabled = activity.findViewById<Switch>(R.id.switchRtspEnabled)
        val switchRtspMotionDetection = activity.findViewById<Switch>(R.id.switchRtspMotionDetection)
        val textRtspResolution = activity.findViewById<TextView>(R.id.textRtspResolution)
        val textRtspFps = activity.findViewById<TextView>(R.id.textRtspFps)
        val textRtspUrl = activity.findViewById<TextView>(R.id.textRtspUrl)
        val textRtspHint = activity.findViewById<TextView>(R.id.textRtspHint)
        val rtspUrlContainer = activity.findViewById<LinearLayout>(R.id.rtspUrlContainer)

        // Initialize values
        switchRtspEnabled?.isChecked = halitePrefs.camera.rtspEnabled
        switchRtspMotionDetection?.isChecked = halitePrefs.camera.rtspMotionDetection
        textRtspResolution?.text = halitePrefs.camera.rtspResolution.uppercase()
        textRtspFps?.text = "${halitePrefs.camera.rtspFps} fps"

        // Handler for re-checking RTSP server state while it starts
        val handler = Handler(Looper.getMainLooper())
        // Shared by every call of updateRtspUi in this setup, so a new toggle can cancel the
        // recheck started by an earlier one.
        var startingRetryRunnable: Runnable? = null

        // The initial call leaves retryOnStarting false, so opening the panel while the server
        // starts shows "Connecting..." without polling. Only the toggle starts rechecks.
        fun updateRtspUi(enabled: Boolean, retryOnStarting: Boolean = false) {
            // Update warning icon based on permission state
            updateRtspWarning(callbacks)

            // Running server: show the stream URL and remove any pending recheck, so it does not
            // overwrite the URL later.
            if (enabled && callbacks.isRtspServerRunning()) {
                textRtspUrl?.text = callbacks.getRtspStreamUrl()
                rtspUrlContainer?.visibility = View.VISIBLE
                textRtspHint?.text = "Streaming to Home Assistant"
                // Clear any pending retry
                startingRetryRunnable?.let { handler.removeCallbacks(it) }
            } else if (enabled) {
                rtspUrlContainer?.visibility = View.VISIBLE
                textRtspUrl?.text = "Connecting..."
                textRtspHint?.text = "Starting stream..."
                // Server is starting - schedule a retry to check again
                if (retryOnStarting) {
                    // Removes any earlier pending recheck before posting a new one, so rapid
                    // toggles leave only one polling chain.
                    startingRetryRunnable?.let { handler.removeCallbacks(it) }
                    // Checks every 500 ms until the server runs, then shows its URL; after 30
                    // checks (15 s) the row shows "Failed to start". Switching streaming off
                    // removes the pending check.
                    startingRetryRunnable = RtspUiUpdater(callbacks, textRtspUrl, textRtspHint, this, handler)
                    // The first check runs 500 ms after the toggle, on the main looper, so it may
                    // touch the views.
                    handler.postDelayed(startingRetryRunnable!!, 500)
                }
            } else {
                // Disabled: the URL row is hidden, the hint reset and any pending recheck removed.
                rtspUrlContainer?.visibility = View.GONE
                textRtspHint?.text = "Stream camera to Home Assistant"
                startingRetryRunnable?.let { handler.removeCallbacks(it) }
            }
        }

        // Sets the RTSP rows at setup from the stored flag. The warning icon is also updated
        // inside this call.
        updateRtspUi(halitePrefs.camera.rtspEnabled)

        // RTSP Enabled toggle
        activity.findViewById<LinearLayout>(R.id.settingRtspEnabled)?.setOnClickListener {
            // The preference is written and the owner notified before the UI update, so
            // isRtspServerRunning reflects the new request when polling starts.
            switchRtspEnabled?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.camera.rtspEnabled = switch.isChecked
                callbacks.onRtspEnabledChanged(switch.isChecked)
                updateRtspUi(switch.isChecked, retryOnStarting = true)
                Log.i(TAG, "📹 RTSP streaming = ${switch.isChecked}")
            }
        }

        // Resolution picker
        activity.findViewById<LinearLayout>(R.id.settingRtspResolution)?.setOnClickListener {
            // The picker updates the label before this callback writes the preference and notifies
            // the owner.
            showRtspResolutionPicker(textRtspResolution) { resolution ->
                halitePrefs.camera.rtspResolution = resolution
                callbacks.onRtspResolutionChanged(resolution)
                Log.i(TAG, "📹 RTSP resolution = $resolution")
            }
        }

        // FPS picker
        activity.findViewById<LinearLayout>(R.id.settingRtspFps)?.setOnClickListener {
            // Same order as resolution: label first, then preference, then onRtspFpsChanged.
            showRtspFpsPicker(textRtspFps) { fps ->
                halitePrefs.camera.rtspFps = fps
                callbacks.onRtspFpsChanged(fps)
                Log.i(TAG, "📹 RTSP FPS = $fps")
            }
        }

        // Motion Detection toggle
        activity.findViewById<LinearLayout>(R.id.settingRtspMotionDetection)?.setOnClickListener {
            // Plain flip-persist-notify. Motion detection has no status or warning that depends on
            // it here.
            switchRtspMotionDetection?.let { switch ->
                switch.isChecked = !switch.isChecked
                halitePrefs.camera.rtspMotionDetection = switch.isChecked
                callbacks.onRtspMotionDetectionChanged(switch.isChecked)
                Log.i(TAG, "📹 RTSP motion detection = ${switch.isChecked}")
            }
        }
    }

    /**
     * Labels and values are parallel arrays indexed by the same position. An unknown stored value
     * makes indexOf return -1, which is raised to 0, so VGA is preselected.
     */
    private fun showRtspResolutionPicker(textView: TextView?, onSelected: (String) -> Unit) {
        val resolutions = arrayOf("VGA (640x480)", "720p (1280x720)", "1080p (1920x1080)")
        val values = arrayOf("480p", "720p", "1080p")
        val currentIndex = values.indexOf(halitePrefs.camera.rtspResolution).coerceAtLeast(0)

        AlertDialog.Builder(activity)
            .setTitle("Stream Resolution")
            .setSingleChoiceItems(resolutions, currentIndex) { dialog, which ->
                textView?.text = values[which].uppercase()
                // The stored value is uppercased for the label, for example "720p" shows as
                // "720P". That matches refreshRtspUI.
                onSelected(values[which])
                // Choosing an item applies and closes at once. Cancel closes without calling
                // onSelected.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * An fps value not in the list, for example 20, gives -1 and is raised to 0, so "10 fps (Low
     * CPU)" is preselected.
     */
    private fun showRtspFpsPicker(textView: TextView?, onSelected: (Int) -> Unit) {
        val fpsOptions = arrayOf("10 fps (Low CPU)", "15 fps (Balanced)", "24 fps", "30 fps (High quality)")
        val fpsValues = intArrayOf(10, 15, 24, 30)
        val currentIndex = fpsValues.indexOf(halitePrefs.camera.rtspFps).coerceAtLeast(0)

        AlertDialog.Builder(activity)
            .setTitle("Frame Rate")
            .setSingleChoiceItems(fpsOptions, currentIndex) { dialog, which ->
                textView?.text = "${fpsValues[which]} fps"
                // Only these four values can be stored through this picker. The label is written
                // as "<n> fps".
                onSelected(fpsValues[which])
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Shared by the refresh methods and RTSP setup. Each call reads both permissions live from the
     * callbacks.
     */
    internal fun updateRtspWarning(callbacks: SettingsCallbacks) {
        val iconRtspWarning = activity.findViewById<TextView>(R.id.iconCameraStreamingWarning)
        val hasCameraPermission = callbacks.hasCameraPermission()
        val hasMicPermission = callbacks.hasMicrophonePermission()
        val rtspEnabled = halitePrefs.camera.rtspEnabled

        // Show warning if RTSP is enabled but any permission is missing
        val shouldShowWarning = rtspEnabled && (!hasCameraPermission || !hasMicPermission)
        iconRtspWarning?.visibility = if (shouldShowWarning) View.VISIBLE else View.GONE

        if (shouldShowWarning) {
            Log.w(TAG, "⚠️ RTSP enabled but missing permissions (camera=$hasCameraPermission, mic=$hasMicPermission)")
        }
    }

    // ==================== Private Helpers ====================

    private fun formatLayoutDisplay(): String {
        // This text has only two possible values, because grid mode is never enabled in the layout
        // picker.
        return if (halitePrefs.display.dashMenuEnabled) "Single Panel + Dash bar" else "Single Panel"
    }

    /**
     * Checks run in order. Disabled wins, then speaker-only, then an empty entity. For example,
     * enabled, not speaker-only and no entity gives "Not configured".
     */
    private fun getMusicPlayerStatusText(): String {
        val enabled = halitePrefs.connection.musicPlayerEnabled
        val speakerOnly = halitePrefs.connection.musicSpeakerOnly
        val entityId = halitePrefs.connection.effectiveMusicPlayerEntityId
        return when {
            !enabled -> "Disabled"
            speakerOnly -> "Speaker only"
            entityId.isEmpty() -> "Not configured"
            else -> "Enabled"
        }
    }

    /**
     * Asks the provider on each call, so callers get the current WebView or null.
     */
    private fun getWebView(): android.webkit.WebView? {
        return webViewProvider?.invoke()
    }

    /**
     * A dialog for choosing the layout. Only the Dash bar switch can change anything, and nothing
     * is saved until Save is pressed.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun showLayoutPicker(textView: TextView?) {
        // Inflate dialog layout with toggles
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_layout_picker, null)

        // The dialog's own layout is inflated with no parent, so these ids are looked up in
        // dialogView, not in the activity.
        val switchDashBar = dialogView.findViewById<Switch>(R.id.switchDashBar)
        val switchGridMode = dialogView.findViewById<Switch>(R.id.switchGridMode)

        // Set initial states from preferences; grid mode is always off and disabled
        switchDashBar?.isChecked = halitePrefs.display.dashMenuEnabled
        // Grid mode is shown off and disabled, so the user cannot turn it on.
        switchGridMode?.isChecked = false
        switchGridMode?.isEnabled = false

        // Cancelable, so a back press or outside tap dismisses the dialog like Cancel, without
        // saving.
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Transparent background for rounded corners
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Cancel button
        dialogView.findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            // Cancel discards the switch state. The preference and the row label are unchanged.
            dialog.dismiss()
        }

        // Save button - save changes and close
        dialogView.findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // If the Dash bar switch is missing, the stored value is kept, so Save changes
            // nothing.
            val newDashBarState = switchDashBar?.isChecked ?: halitePrefs.display.dashMenuEnabled
            // Work happens only on a real change: preference, web notification and offset
            // callback. Saving the same state only refreshes the label and closes.
            if (newDashBarState != halitePrefs.display.dashMenuEnabled) {
                halitePrefs.display.dashMenuEnabled = newDashBarState
                Log.i(TAG, "🔄 Layout: dash bar = $newDashBarState")

                // Notify webapp of sidebar state change (only for dash bar toggle)
                val sidebarPinned = halitePrefs.display.dashMenuPinned
                // The booleans are interpolated as true/false literals. dashieSetSidebarConfig
                // receives enabled and the stored pinned flag. The fallback dashieToggleSidebar
                // receives only enabled, and neither runs if both are absent.
                getWebView()?.evaluateJavascript(
                    "if(window.dashieSetSidebarConfig) dashieSetSidebarConfig({enabled:$newDashBarState,pinned:$sidebarPinned});" +
                    "else if(window.dashieToggleSidebar) dashieToggleSidebar($newDashBarState);"
                , null)

                // Update Dash-Menu offset and main sidebar visibility based on dash bar state
                onDashMenuOffsetChanged?.invoke(newDashBarState)
            }
            // Runs on every Save, changed or not, so the row always reflects the stored layout.
            textView?.text = formatLayoutDisplay()
            dialog.dismiss()
        }

        dialog.show()
        // Immersive mode is applied after show().
        DialogHelper.applyImmersiveModeToDialog(dialog)
    }

    /**
     * Only "camera" and "face" modes need camera permission. Any other mode, including an unknown
     * string, hides the warning.
     */
    private fun updateMotionWakeWarning(callbacks: SettingsCallbacks) {
        val iconWarning = activity.findViewById<TextView>(R.id.iconMotionWakeWarning)
        val shouldShow = when {
            halitePrefs.screensaver.motionWakeMode == "camera" -> !callbacks.hasCameraPermission()
            halitePrefs.screensaver.motionWakeMode == "face" -> !callbacks.hasCameraPermission()
            else -> false
        }
        iconWarning?.visibility = if (shouldShow) View.VISIBLE else View.GONE
        if (shouldShow) {
            Log.w(TAG, "⚠️ Motion wake camera mode enabled but camera permission not granted")
        }
    }

    /**
     * The icon is visible only when the player is enabled, an effective entity is set, and
     * speaker-only mode is off. For example, enabled with an entity in speaker-only mode hides it.
     */
    private fun updateMusicPlayerToggle(imageView: ImageView?, callbacks: SettingsCallbacks) {
        val enabled = halitePrefs.connection.musicPlayerEnabled
        val speakerOnly = halitePrefs.connection.musicSpeakerOnly
        val hasEntity = halitePrefs.connection.effectiveMusicPlayerEntityId.isNotEmpty()
        // Show toggle only when enabled, has entity, and NOT in speaker-only mode
        if (enabled && hasEntity && !speakerOnly) {
            imageView?.visibility = View.VISIBLE
            // Highlight when visible
            val tintColor = if (callbacks.isMusicPlayerVisible()) {
                activity.getColor(R.color.dashie_orange)
            } else {
                activity.getColor(R.color.icon_tint)
            }
            imageView?.setColorFilter(tintColor)
        } else {
            imageView?.visibility = View.GONE
        }
    }

    // ==================== Mic Mute Helpers ====================

    private fun setupMicMuteButton(callbacks: SettingsCallbacks) {
        // The local icon mapping matches the one in refreshAllSettings, so both must be changed
        // together.
        fun updateMicMuteIcon(iconView: ImageView?, muted: Boolean) {
            iconView?.setImageResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic_on)
        }

        val buttonMicMute = activity.findViewById<ImageView>(R.id.buttonMicMute)

        // Initialize button state
        updateMicMuteIcon(buttonMicMute, halitePrefs.voice.micMuted)

        // Microphone mute toggle click listener
        buttonMicMute?.setOnClickListener {
            // The preference is flipped first. The icon and the callback both then read the new
            // value, so they cannot disagree.
            halitePrefs.voice.micMuted = !halitePrefs.voice.micMuted
            updateMicMuteIcon(buttonMicMute, halitePrefs.voice.micMuted)
            callbacks.onMicMutedChanged(halitePrefs.voice.micMuted)
            Log.i(TAG, "🎤 Microphone muted = ${halitePrefs.voice.micMuted}")
        }
    }
}
