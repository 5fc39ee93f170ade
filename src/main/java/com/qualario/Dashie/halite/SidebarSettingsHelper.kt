/*
 * Builds the sidebar's native settings dialogs and updates the matching row texts, reading and
 * writing HalitePreferences directly. Save-button dialogs store their values in the positive
 * handler and then update the row text by view ID. Single-choice pickers store as soon as an item
 * is tapped, and Cancel or Decline changes nothing. At construction, init gives voiceLicenseUI
 * three callbacks into this helper, so the license UI can dim voice rows, show or hide the audio
 * section and refresh the license display. Brightness rows are split: updateBrightnessPermissionUI
 * handles the permission, and updateBrightnessSliderVisibility chooses between manual and auto.
 */
package com.qualario.Dashie.halite

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.qualario.Dashie.halite.sidebar.SettingsCallbacks
import com.qualario.Dashie.halite.sidebar.SidebarFormatters
import com.qualario.Dashie.halite.sidebar.VoiceLicenseUI
import com.qualario.Dashie.halite.sidebar.dialogs.DialogHelper

/**
 * Settings sidebar helpers used by SettingsWiring: display formatters, the native settings
 * dialogs (pickers, pipeline, local API, consent, brightness) and brightness row visibility.
 * Voice license and audio section work is handed on to [VoiceLicenseUI] and
 * [SidebarAudioController].
 */
class SidebarSettingsHelper(
    private val activity: Activity,
    private val halitePrefs: HalitePreferences,
    private val voiceLicenseUI: VoiceLicenseUI,
    private val audioController: SidebarAudioController
) {
    companion object {
        private const val TAG = "SidebarSettingsHelper"

        /** Wake word models offered by the picker: stored value to label. */
        private val WAKE_WORD_MODELS = listOf(
            "ok_nabu" to "Okay Nabu",
            "hey_jarvis" to "Hey Jarvis",
            "alexa" to "Alexa",
            "hey_mycroft" to "Hey Mycroft"
        )
    }

    /** Reports whether the system is in dark mode; null until callbacks are set. */
    var getSystemDarkMode: (() -> Boolean)? = null

    /**
     * Runs during construction, so the three callbacks are set as soon as the helper exists; each
     * lambda holds a reference to this helper.
     */
    init {
        voiceLicenseUI.updateAudioSectionVisibility = { updateAudioSectionVisibility(it) }
        voiceLicenseUI.updateShowResponsesEnabled = { updateShowResponsesEnabled(it) }
        voiceLicenseUI.updateVoiceLicenseDisplayCallback = { updateVoiceLicenseDisplay(it) }
    }

    fun setSettingsCallbacks(callbacks: SettingsCallbacks) {
        // Wraps the call so each dark-mode check asks the callbacks again instead of keeping an
        // earlier answer.
        getSystemDarkMode = { callbacks.isSystemDarkMode() }
    }

    fun setOnVoiceEnabledChanged(listener: (Boolean) -> Unit) {
        voiceLicenseUI.onVoiceEnabledChanged = listener
    }

    // ==================== Voice ====================

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun handleVoiceToggle(switch: Switch, onSuccess: () -> Unit) = voiceLicenseUI.handleVoiceToggle(switch, onSuccess)

    fun updateVoiceLicenseDisplay(enabled: Boolean) = voiceLicenseUI.updateVoiceLicenseDisplay(enabled)

    fun setupDeviceIdDisplay() = voiceLicenseUI.setupDeviceIdDisplay()

    fun updateAudioSectionVisibility(visible: Boolean) = audioController.updateSectionVisibility(visible)

    /**
     * Enable or dim the voice rows that only work while voice commands are on.
     */
    fun updateShowResponsesEnabled(enabled: Boolean) {
        // Only these two rows change; a view missing from the layout is skipped by the safe call.
        listOf(R.id.settingVoicePipeline, R.id.settingWakeWordModel).forEach { id ->
            activity.findViewById<View>(id)?.apply {
                isEnabled = enabled
                alpha = if (enabled) 1f else 0.5f
            }
        }
    }

    fun updateWakeWordModelDisplay() {
        val model = halitePrefs.voice.wakeWordModel
        // A known model shows its label; any other stored value is shown as it is.
        activity.findViewById<TextView>(R.id.textWakeWordModelValue)?.text =
            WAKE_WORD_MODELS.firstOrNull { it.first == model }?.second ?: model
    }

    fun setupWakeWordModelTapHandler() {
        activity.findViewById<LinearLayout>(R.id.settingWakeWordModel)?.setOnClickListener {
            val labels = WAKE_WORD_MODELS.map { it.second }.toTypedArray<CharSequence>()
            // An unknown stored model gives -1, which leaves no item checked.
            val current = WAKE_WORD_MODELS.indexOfFirst { it.first == halitePrefs.voice.wakeWordModel }
            DialogHelper.show(AlertDialog.Builder(activity)
                .setTitle("Wake Word")
                .setSingleChoiceItems(labels, current) { dialog, which ->
                    halitePrefs.voice.wakeWordModel = WAKE_WORD_MODELS[which].first
                    // Stores the chosen model by position, refreshes the row and closes; there is
                    // no separate Save.
                    updateWakeWordModelDisplay()
                    Log.i(TAG, "🎙️ Wake word model = ${WAKE_WORD_MODELS[which].first}")
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null))
        }
    }

    /**
     * Pipeline dialog: AI routing, or a named Home Assistant pipeline.
     */
    fun showPipelineSettingsDialog() {
        val voice = halitePrefs.voice
        val radioAi = RadioButton(activity).apply { text = "AI Routing" }
        val radioHa = RadioButton(activity).apply { text = "Home Assistant" }
        val group = RadioGroup(activity).apply { addView(radioAi); addView(radioHa) }
        (if (voice.voicePipelineMode == "ai") radioAi else radioHa).isChecked = true
        val inputName = EditText(activity).apply {
            hint = "HA pipeline name"
            isSingleLine = true
            setText(voice.voicePipelineDisplayName)
        }

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Voice Pipeline")
            .setView(DialogHelper.column(activity, group, inputName))
            .setPositiveButton("Save") { _, _ ->
                val mode = if (radioAi.isChecked) "ai" else "ha"
                // The mode is "ai" only when the AI button is checked; otherwise it is "ha".
                voice.voicePipelineMode = mode
                val name = inputName.text.toString().trim()
                // The name is kept only in "ha" mode and only when not blank. A blank entry keeps
                // the previous name, and "ai" mode leaves it untouched.
                if (mode == "ha" && name.isNotBlank()) voice.voicePipelineDisplayName = name
                // With the default name, the row reads "HA / Assist".
                activity.findViewById<TextView>(R.id.textVoicePipelineValue)?.text =
                    if (mode == "ai") "AI Routing" else "HA / ${voice.voicePipelineDisplayName}"
                Log.i(TAG, "🎙️ Pipeline = $mode (${voice.voicePipelineDisplayName})")
            }
            .setNegativeButton("Cancel", null))
    }

    // ==================== Local API ====================

    fun showApiSettingsDialog() {
        val connection = halitePrefs.connection
        val checkEnabled = CheckBox(activity).apply { text = "Enable local API"; isChecked = connection.apiEnabled }
        val inputPort = EditText(activity).apply {
            hint = "Port"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(connection.apiPort.toString())
        }
        val inputPassword = EditText(activity).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(connection.apiPassword)
        }

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Local API")
            .setView(DialogHelper.column(activity, checkEnabled, inputPort, inputPassword))
            .setPositiveButton("Save") { _, _ ->
                connection.apiEnabled = checkEnabled.isChecked
                // The password is stored untrimmed, and it is stored even when the port below is
                // rejected.
                connection.apiPassword = inputPassword.text.toString()
                // The port must parse and lie in 1..65535. "0", "70000" or "abc" keep the old port
                // and show a toast, but the enabled flag and password are still saved.
                val port = inputPort.text.toString().trim().toIntOrNull()
                if (port != null && port in 1..65535) {
                    connection.apiPort = port
                } else {
                    Toast.makeText(activity, "Invalid port", Toast.LENGTH_SHORT).show()
                }
                // Built from stored values, so after a rejected port the row still shows the old
                // port.
                activity.findViewById<TextView>(R.id.textApiStatus)?.text =
                    SidebarFormatters.formatApiStatus(connection.apiEnabled, connection.apiPort, connection.apiPassword)
                Log.i(TAG, "🔌 API enabled=${connection.apiEnabled}, port=${connection.apiPort}")
            }
            .setNegativeButton("Cancel", null))
    }

    // ==================== Consent ====================

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun showSampleCollectionConsentDialog(switch: Switch, onEnabled: () -> Unit) = showConsentDialog(
        "Share voice samples?",
        "Short recordings of your voice commands are sent to help improve wake word and speech " +
            "recognition. You can turn this off at any time.",
        switch, onEnabled
    ) { halitePrefs.voice.sampleCollectionEnabled = true }

    /**
     * Same flow as the sample-collection consent, but it stores dashboardTelemetryEnabled.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun showDashboardTelemetryConsentDialog(switch: Switch, onEnabled: () -> Unit) = showConsentDialog(
        "Share dashboard telemetry?",
        "Dashboard performance data, such as page load times and errors, is sent to help improve " +
            "the app. You can turn this off at any time.",
        switch, onEnabled
    ) { halitePrefs.performance.dashboardTelemetryEnabled = true }

    // ==================== Screensaver / Motion wake ====================

    fun formatScreensaverDisplay(timeout: Int, mode: String): String =
        if (timeout <= 0) "Off" else "${mode.replaceFirstChar { it.uppercase() }} after $timeout min"

    /**
     * Unknown modes are shown as stored.
     */
    fun formatMotionWakeMode(mode: String): String = when (mode) {
        "off" -> "Off"
        "camera" -> "Camera Motion"
        "face" -> "Face Detection"
        else -> mode
    }

    /** URL without scheme and trailing "/", cut to 30 characters; "Not set" when empty. */
    fun shortenUrl(url: String): String {
        if (url.isEmpty()) return "Not set"
        // Drops everything up to the first "://" and any trailing slashes; without "://" the whole
        // string is kept.
        val short = url.substringAfter("://").trimEnd('/')
        // Anything over 30 characters becomes its first 29 plus "…", so the result never exceeds
        // 30.
        return if (short.length > 30) short.take(29) + "…" else short
    }

    fun showMotionWakeModePicker(textView: TextView?, onSelected: (String) -> Unit) {
        // Kept in the same order as labels, so which indexes both arrays.
        val values = arrayOf("off", "camera", "face")
        val labels = values.map { formatMotionWakeMode(it) }.toTypedArray<CharSequence>()
        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Motion Wake")
            .setSingleChoiceItems(labels, values.indexOf(halitePrefs.screensaver.motionWakeMode)) { dialog, which ->
                val mode = values[which]
                // Stored before onSelected runs, so the callback already finds the new value in
                // preferences.
                halitePrefs.screensaver.motionWakeMode = mode
                textView?.text = formatMotionWakeMode(mode)
                Log.i(TAG, "👋 Motion wake mode = $mode")
                onSelected(mode)
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null))
    }

    // ==================== Brightness ====================

    fun showBrightnessPermissionDialog(onOpenSettings: () -> Unit) {
        // onOpenSettings runs only from the positive button.
        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Brightness Control")
            .setMessage("To control screen brightness, the app needs permission to modify system settings.")
            .setPositiveButton("Open Settings") { _, _ -> onOpenSettings() }
            .setNegativeButton("Cancel", null))
    }

    fun showDarkModePermissionDialog() {
        // The app can't grant this permission to itself, so the message gives the shell command
        // using this package's name.
        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Dark Mode Permission")
            .setMessage(
                "Switching dark mode needs the WRITE_SECURE_SETTINGS permission. Grant it once from a " +
                    "computer with:\n\nadb shell pm grant ${activity.packageName} android.permission.WRITE_SECURE_SETTINGS"
            )
            .setPositiveButton("OK", null))
    }

    /**
     * Auto-brightness range and curve; Save stores them and hands them to the activity.
     */
    fun showAutoBrightnessSettingsDialog(callbacks: SettingsCallbacks) {
        val display = halitePrefs.display
        // Starts as an empty column; the two sliders and then the radio group are added in that
        // order.
        val content = DialogHelper.column(activity)
        // Adds a 0..100 slider under a label that follows its progress, and returns the SeekBar so
        // Save can read it.
        fun addSlider(name: String, value: Int): SeekBar {
            val label = TextView(activity).apply { text = "$name: $value%" }
            val seekBar = SeekBar(activity).apply {
                max = 100
                progress = value
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // The label changes on every progress change, whether from the user or
                        // not.
                        label.text = "$name: $progress%"
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
            }
            content.addView(label)
            content.addView(seekBar)
            return seekBar
        }
        val seekMin = addSlider("Minimum", display.autoBrightnessMin)
        val seekMax = addSlider("Maximum", display.autoBrightnessMax)
        val radioLinear = RadioButton(activity).apply { text = "Linear" }
        val radioLog = RadioButton(activity).apply { text = "Logarithmic" }
        content.addView(RadioGroup(activity).apply { addView(radioLinear); addView(radioLog) })
        (if (display.autoBrightnessCurve == "logarithmic") radioLog else radioLinear).isChecked = true

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Auto Brightness")
            .setView(content)
            .setPositiveButton("Save") { _, _ ->
                val min = seekMin.progress
                // Max is raised to min when it is lower: min 60 and max 40 save as 60–60%.
                val max = seekMax.progress.coerceAtLeast(min)
                val curve = if (radioLog.isChecked) "logarithmic" else "linear"
                display.autoBrightnessMin = min
                display.autoBrightnessMax = max
                display.autoBrightnessCurve = curve
                // The stored enabled flag is passed on unchanged; this dialog edits only the range
                // and the curve.
                callbacks.onAutoBrightnessChanged(display.autoBrightnessEnabled, min, max, curve)
                activity.findViewById<TextView>(R.id.textBrightnessAutoValue)?.text = "$min–$max%"
                Log.i(TAG, "🔆 Auto brightness range $min–$max%, curve=$curve")
            }
            .setNegativeButton("Cancel", null))
    }

    /**
     * Show the brightness controls only when the app may write system settings; otherwise show
     * the "enable" hint. With permission, the manual/auto rows are left to
     * [updateBrightnessSliderVisibility].
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun updateBrightnessPermissionUI(
        canControl: Boolean,
        textAutoLabel: TextView?,
        switchAuto: Switch?,
        textEnable: TextView?,
        settingManual: LinearLayout?,
        brightnessIcon: View?,
        seekBar: SeekBar?,
        controlsRow: LinearLayout?,
        darkLightToggle: LinearLayout?
    ) {
        // Without permission the controls are dimmed and disabled and the enable hint shows
        // instead of the auto switch.
        val alpha = if (canControl) 1f else 0.5f
        textEnable?.visibility = if (canControl) View.GONE else View.VISIBLE
        switchAuto?.visibility = if (canControl) View.VISIBLE else View.GONE
        textAutoLabel?.alpha = alpha
        brightnessIcon?.alpha = alpha
        seekBar?.isEnabled = canControl
        // Manual rows are only hidden here; showing them again is left to
        // updateBrightnessSliderVisibility.
        if (!canControl) {
            settingManual?.visibility = View.GONE
            controlsRow?.visibility = View.GONE
        }
        // The dark/light toggle is shown whether or not permission is held.
        darkLightToggle?.visibility = View.VISIBLE
        Log.d(TAG, "🔆 Brightness permission = $canControl")
    }

    /**
     * Auto on: hide the manual slider rows and show the auto settings row with the current
     * brightness. Auto off: the reverse.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateBrightnessSliderVisibility(
        autoEnabled: Boolean,
        autoIcon: View?,
        settingManual: LinearLayout?,
        seekBar: SeekBar?,
        controlsRow: LinearLayout?,
        autoLabel: View?,
        textAutoValue: TextView?,
        currentBrightness: Int,
        autoSettingsRow: LinearLayout?
    ) {
        val manualVisibility = if (autoEnabled) View.GONE else View.VISIBLE
        settingManual?.visibility = manualVisibility
        controlsRow?.visibility = manualVisibility
        autoSettingsRow?.visibility = if (autoEnabled) View.VISIBLE else View.GONE
        // The auto value text changes only while auto is on; turning auto off leaves the old text
        // in the hidden row.
        if (autoEnabled) textAutoValue?.text = "Auto · $currentBrightness%"
    }

    // ==================== Private Helpers ====================

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun showConsentDialog(title: String, message: String, switch: Switch, onEnabled: () -> Unit, store: () -> Unit) {
        // Decline closes with no change, so the state of switch is left to the caller.
        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Allow") { _, _ ->
                switch.isChecked = true
                // Checking the switch calls its change listener straight away, so any listener
                // runs before store writes the preference.
                store()
                Log.i(TAG, "✅ Consent given: $title")
                onEnabled()
            }
            .setNegativeButton("Decline", null))
    }
}
