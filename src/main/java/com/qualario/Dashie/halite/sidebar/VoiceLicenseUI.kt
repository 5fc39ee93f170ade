package com.qualario.Dashie.halite.sidebar

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.qualario.Dashie.halite.HalitePreferences
import com.qualario.Dashie.halite.QrCodeGenerator
import com.qualario.Dashie.halite.R
import com.qualario.Dashie.halite.VoiceLicenseManager
import com.qualario.Dashie.halite.VoiceLicenseManager.LicenseStatus
import com.qualario.Dashie.halite.diagnostics.PersistentLog
import com.qualario.Dashie.halite.preferences.SubscriptionPreferences
import com.qualario.Dashie.halite.sidebar.dialogs.DialogHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * VoiceLicenseUI - Handles all voice license/trial UI interactions
 *
 * Responsibilities:
 * - Voice enable/disable flow
 * - Trial management dialogs
 * - License purchase flow with QR codes
 * - License display in sidebar
 */
class VoiceLicenseUI(
    internal val activity: Activity,
    internal val halitePrefs: HalitePreferences,
    internal val voiceLicenseManager: VoiceLicenseManager
) {
    /**
     * The timeout applies to each wrapped call separately, not to a whole flow. The reload-app
     * flow wraps two calls in sequence, so it can wait up to 10 s (5000 ms + 5000 ms) before
     * giving a result.
     */
    companion object {
        private const val TAG = "VoiceLicenseUI"

        /**
         * Network timeout for server API calls in milliseconds
         */
        private const val NETWORK_TIMEOUT_MS = 5000L
    }

    /**
     * Dispatchers.Main means every launch block below resumes on the main thread, so views can be
     * touched directly after a suspend call. SupervisorJob keeps one failed launch from cancelling
     * the scope, so later taps can still start new coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Lazy-initialized subscription preferences for cloud voice entitlement check
    private val subscriptionPrefs: SubscriptionPreferences by lazy {
        SubscriptionPreferences(activity)
    }

    // Callbacks for UI updates
    var onVoiceEnabledChanged: ((Boolean) -> Unit)? = null
    var onRestartRequired: ((Boolean) -> Unit)? = null
    var updateAudioSectionVisibility: ((Boolean) -> Unit)? = null
    var updateShowResponsesEnabled: ((Boolean) -> Unit)? = null
    var updateVoiceLicenseDisplayCallback: ((Boolean) -> Unit)? = null

    /**
     * Check if the UI can safely show dialogs/toasts.
     * Returns false if the hosting activity is finishing or has been destroyed.
     */
    internal fun canShowUI(): Boolean = !activity.isFinishing && !activity.isDestroyed

    /**
     * Whether the account currently has an active subscription that entitles it to
     * cloud voice. When true, voice is enabled without the voice-license/trial flow.
     */
    private fun hasCloudVoiceEntitlement(): Boolean =
        subscriptionPrefs.hasActiveAccess

    /**
     * Enable voice after interactive check confirms valid license or trial
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    internal fun enableVoiceAfterCheck(switchView: Switch, onSuccess: () -> Unit) {
        Log.i(TAG, "🔧 enableVoiceAfterCheck called, setting voiceEnabled = true")
        halitePrefs.voice.voiceEnabled = true

        // Update switch programmatically
        switchView.isChecked = true
        Log.i(TAG, "🔧 Voice commands = true, switch.isChecked = ${switchView.isChecked}")

        onVoiceEnabledChanged?.invoke(true)
        updateAudioSectionVisibility?.invoke(true)
        updateShowResponsesEnabled?.invoke(true)
        updateVoiceLicenseDisplayCallback?.invoke(true)
        onSuccess() // Run the caller's success action
    }

    /**
     * Turn voice off and update the switch and the rows that follow it
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    internal fun disableVoice(switchVoiceCommands: Switch) {
        switchVoiceCommands.isChecked = false
        halitePrefs.voice.voiceEnabled = false
        Log.i(TAG, "🎤 Voice commands = false")
        onVoiceEnabledChanged?.invoke(false)
        updateAudioSectionVisibility?.invoke(false)
        updateShowResponsesEnabled?.invoke(false)
        updateVoiceLicenseDisplayCallback?.invoke(false)
    }

    /**
     * Restart the app
     */
    internal fun restartApp() {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        // CLEAR_TASK together with NEW_TASK removes the current activity stack, so the relaunch
        // starts from a fresh task instead of returning to this one. If no launch intent is found,
        // the intent is null and no flags are added.
        intent?.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        // Waits 500 ms before starting the launch intent and ending the process. This lets
        // main-thread work queued by the caller, such as the toast and switch updates, run first.
        // startActivity comes before exit(0) so the new task is already requested when the process
        // ends.
        Handler(Looper.getMainLooper()).postDelayed({
            activity.startActivity(intent)
            Runtime.getRuntime().exit(0)
        }, 500)
    }

    /**
     * Setup device ID display; a 3-second long press on the ID opens the license debug dialog
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupDeviceIdDisplay() {
        val textDeviceId = activity.findViewById<TextView>(R.id.textSystemDeviceId)
        val shortId = voiceLicenseManager.getShortStableId()
        textDeviceId?.text = shortId
        // Long press on ID field to open debug dialog
        var handler: android.os.Handler? = null
        var longPressRunnable: Runnable? = null
        // ACTION_DOWN returns true to take the gesture; without that, UP and CANCEL would never
        // reach this listener and the pending runnable could not be removed. A fresh handler and
        // runnable are made on every press.
        textDeviceId?.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    handler = android.os.Handler(android.os.Looper.getMainLooper())
                    longPressRunnable = Runnable {
                        // Long press triggers debug dialog
                        showLicenseDebugDialog()
                    }
                    // The debug dialog opens only if the finger stays down for 3000 ms. Moves fall
                    // to the else branch and do not cancel it.
                    handler?.postDelayed(longPressRunnable!!, 3000)
                    true
                }
                // Lifting or cancelling before 3 s removes the pending runnable, so a short tap
                // never opens the dialog.
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    // Cancel long press if touch released
                    longPressRunnable?.let { handler?.removeCallbacks(it) }
                    handler = null
                    longPressRunnable = null
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Show license debug dialog with options to clear trial or license data
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun showLicenseDebugDialog() {
        val debugInfo = voiceLicenseManager.getDebugInfo()
        Log.i(TAG, debugInfo)

        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_debug_info, null)

        // Set title and message
        dialogView.findViewById<TextView>(R.id.dialogTitle).text = "License Debug Info"
        dialogView.findViewById<TextView>(R.id.dialogMessage).text = debugInfo

        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Transparent background so only the custom card shows
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Wire up button clicks
        dialogView.findViewById<Button>(R.id.buttonNegative).setOnClickListener { dialog.dismiss() }
        // This button clears both the trial/license state and the stored key. The positive button
        // below clears only the stored key.
        dialogView.findViewById<Button>(R.id.buttonNeutral).setOnClickListener {
            // Confirm clearing trial data
            AlertDialog.Builder(activity)
                .setTitle("Clear Trial Data?")
                .setMessage("This will clear all local trial and license data. You'll need to activate voice again.\n\nThis is for testing purposes only.")
                .setPositiveButton("Clear") { _, _ ->
                    voiceLicenseManager.clearLicense()
                    voiceLicenseManager.clearStoredLicense()
                    // Turns voice off in prefs only. The switch and the callbacks are not updated
                    // here.
                    halitePrefs.voice.voiceEnabled = false
                    Toast.makeText(activity, "Trial/license data cleared", Toast.LENGTH_SHORT).show()
                    // Dismissed and rebuilt so the new dialog reads getDebugInfo() again and shows
                    // the cleared state.
                    dialog.dismiss()
                    // Reopen debug dialog to show updated info
                    showLicenseDebugDialog()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        dialogView.findViewById<Button>(R.id.buttonPositive).setOnClickListener {
            // Confirm clearing the stored license key
            AlertDialog.Builder(activity)
                .setTitle("Clear License?")
                .setMessage("This will clear the stored license key. You'll need to reactivate voice.\n\nThis is for testing purposes only.")
                .setPositiveButton("Clear") { _, _ ->
                    voiceLicenseManager.clearStoredLicense()
                    halitePrefs.voice.voiceEnabled = false
                    Toast.makeText(activity, "License cleared", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    // Reopen debug dialog to show updated info
                    showLicenseDebugDialog()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        dialog.show()
        // Called after show() so the dialog's window is already in place when immersive mode is
        // applied to it.
        DialogHelper.applyImmersiveModeToDialog(dialog)
    }

    /**
     * Show license key input dialog (direct entry)
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun showLicenseKeyInputDialog() {
        // Create custom layout
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_license_activation, null)

        // Get UI elements
        val textDeviceId = dialogView.findViewById<TextView>(R.id.textDeviceId)
        val inputLicenseKey = dialogView.findViewById<EditText>(R.id.inputLicenseKey)
        val textStatus = dialogView.findViewById<TextView>(R.id.textStatus)
        val buttonActivate = dialogView.findViewById<Button>(R.id.buttonActivate)
        val buttonCancel = dialogView.findViewById<Button>(R.id.buttonCancel)
        val textPurchaseLink = dialogView.findViewById<TextView>(R.id.textPurchaseLink)

        // Set Device ID
        textDeviceId?.text = voiceLicenseManager.getShortStableId()

        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Transparent background so only the custom card shows
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Go to purchase website
        textPurchaseLink?.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(voiceLicenseManager.getPurchaseUrl()))
            activity.startActivity(intent)
        }

        // Cancel button
        buttonCancel?.setOnClickListener {
            dialog.dismiss()
        }

        // Activate button - test/validate the license key
        buttonActivate?.setOnClickListener {
            // A missing field or null text becomes "", and surrounding spaces are dropped. Empty
            // input therefore fails the length check below.
            val key = inputLicenseKey?.text?.toString()?.trim() ?: ""

            // Only a key of exactly 6 characters after trimming is sent to the server.
            if (key.length != 6) {
                textStatus?.visibility = View.VISIBLE
                textStatus?.text = "Please enter a 6-character license key"
                return@setOnClickListener
            }

            // Show loading state
            buttonActivate.isEnabled = false
            buttonActivate.text = "Activating..."
            textStatus?.visibility = View.GONE

            // Activate the license key against the server
            scope.launch {
                activateLicenseKey(key, inputLicenseKey, dialog, buttonActivate, textStatus)
            }
        }

        dialog.show()
        DialogHelper.applyImmersiveModeToDialog(dialog)
    }

    /**
     * Show purchase dialog with QR code
     */
    fun showPurchaseDialog(isTrialExpired: Boolean = false) {
        val shortStableId = voiceLicenseManager.getShortStableId()
        val purchaseUrl = voiceLicenseManager.getPurchaseUrl()

        // Create custom layout
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_purchase_voice, null)

        val trialExpiredNotice = dialogView.findViewById<LinearLayout>(R.id.trialExpiredNotice)
        val imageQrCode = dialogView.findViewById<ImageView>(R.id.imageQrCode)
        val textDeviceId = dialogView.findViewById<TextView>(R.id.textDeviceId)
        val buttonCancel = dialogView.findViewById<Button>(R.id.buttonCancel)
        val buttonReloadApp = dialogView.findViewById<Button>(R.id.buttonReloadApp)
        val buttonOpenBrowser = dialogView.findViewById<Button>(R.id.buttonOpenBrowser)

        // Show expired notice if needed
        if (isTrialExpired) {
            trialExpiredNotice?.visibility = View.VISIBLE
        }

        // Generate QR code from purchase URL
        val qrBitmap = QrCodeGenerator.generateQrCode(purchaseUrl, 512)
        if (qrBitmap != null) {
            imageQrCode?.setImageBitmap(qrBitmap)
        } else {
            imageQrCode?.visibility = View.GONE
        }

        // Set device ID
        textDeviceId?.text = shortStableId

        // Get "Enter key manually" link
        val textEnterKeyManually = dialogView.findViewById<TextView>(R.id.textEnterKeyManually)

        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Transparent background so only the custom card shows
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        buttonCancel?.setOnClickListener { dialog.dismiss() }

        buttonReloadApp?.setOnClickListener {
            Log.i(TAG, "🎤 User requested license check from server")
            buttonReloadApp.isEnabled = false
            buttonReloadApp.text = "Checking..."

            // Use coroutine to check for license with timeout
            scope.launch {
                try {
                    // Step 1 — check for pending purchase first
                    val purchaseCheckResult = withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
                        voiceLicenseManager.checkStatus()
                    }

                    if (purchaseCheckResult?.purchaseFound == true && purchaseCheckResult.licenseKey != null) {
                        Log.i(TAG, "🎤 Purchase claimed")
                        // Splits the key on "-" and reads the third segment. For example,
                        // "AB12-CD34-mobl" gives parts [AB12, CD34, mobl]; parts[2] matches MOBL
                        // ignoring case, so the key counts as device-bound. A key with fewer than
                        // three segments is never device-bound and goes to the paste dialog.
                        val parts = purchaseCheckResult.licenseKey.split("-")
                        val deviceBound = parts.size >= 3 && (
                            parts[2].equals("MOBL", ignoreCase = true) ||
                            parts[2].equals("SERV", ignoreCase = true)
                        )

                        if (deviceBound) {
                            // Mobile/SERV key — auto-activate, then validate via voice API
                            Log.i(TAG, "🎤 Mobile/SERV key — auto-activating via voice API")
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Checking licence...", Toast.LENGTH_SHORT).show()
                            }

                            val activateResult = withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
                                // The claimed key is validated with its own 5 s timeout. A timeout
                                // yields null, and null is handled as a rejection.
                                voiceLicenseManager.validateInteractive(purchaseCheckResult.licenseKey)
                            }

                            if (activateResult?.valid == true) {
                                activity.runOnUiThread {
                                    Toast.makeText(activity, "✓ Licence activated!", Toast.LENGTH_SHORT).show()
                                }
                                // Dismissed before voice is enabled so the switch and the
                                // callbacks update the sidebar behind a closed dialog.
                                dialog.dismiss()
                                // Enable voice switch
                                val switchVoice = activity.findViewById<Switch>(R.id.switchVoiceCommands)
                                if (switchVoice != null) {
                                    enableVoiceAfterCheck(switchVoice, {})
                                }
                                buttonReloadApp.isEnabled = true
                                buttonReloadApp.text = "↻ Check Again"
                                return@launch
                            } else {
                                Log.w(TAG, "🎤 Voice API rejected claimed key: ${activateResult?.message}")
                                activity.runOnUiThread {
                                    Toast.makeText(activity, "Activation failed. Paste key manually.", Toast.LENGTH_LONG).show()
                                    // Opens the manual-entry dialog on top of this one, which
                                    // stays open.
                                    showLicenseKeyInputDialog()
                                }
                                buttonReloadApp.isEnabled = true
                                buttonReloadApp.text = "↻ Reload App"
                                return@launch
                            }
                        } else {
                            // FIRE key — show paste dialog
                            Log.i(TAG, "🎤 FIRE key claimed — showing paste dialog")
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Purchase found! Paste key:", Toast.LENGTH_LONG).show()
                                showLicenseKeyInputDialog()
                            }
                            buttonReloadApp.isEnabled = true
                            buttonReloadApp.text = "↻ Reload App"
                            return@launch
                        }
                    }

                    // Step 2 — no purchase, check trial
                    val licenseStatus = withTimeoutOrNull(NETWORK_TIMEOUT_MS) {
                        voiceLicenseManager.startTrialWithRetry()
                    }

                    if (licenseStatus != null) {
                        // An already active license returns without a toast. The finally block
                        // still resets the button.
                        if (licenseStatus.status == LicenseStatus.Status.ACTIVE) return@launch
                        if (licenseStatus.status == LicenseStatus.Status.TRIAL_ACTIVE) {
                            activity.runOnUiThread {
                                Toast.makeText(activity, "✓ Trial started!", Toast.LENGTH_SHORT).show()
                            }
                            buttonReloadApp.isEnabled = true
                            buttonReloadApp.text = "↻ Check Again"
                            return@launch
                        }
                    }

                    // Timeout or nothing found — stay on dialog
                    if (purchaseCheckResult == null && licenseStatus == null) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Network timeout. Try again.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "No purchase found yet. Complete purchase first.", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "Network timeout (5s). Check connection.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "Error: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } finally {
                    // This runs on every exit, including each return@launch and both catches. So
                    // "↻ Reload App" is the label the button ends with, even where an earlier
                    // branch set a different one.
                    buttonReloadApp.isEnabled = true
                    buttonReloadApp.text = "↻ Reload App"
                }
            }
        }

        // Open in external browser as fallback
        buttonOpenBrowser?.setOnClickListener {
            Log.i(TAG, "🎤 Opening purchase URL: $purchaseUrl")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl))
            activity.startActivity(intent)
        }

        // "Enter key manually" link - shows input for license key
        textEnterKeyManually?.setOnClickListener {
            dialog.dismiss()
            Log.i(TAG, "🎤 User wants to enter license key manually")
            showLicenseKeyInputDialog()
        }

        dialog.show()
        DialogHelper.applyImmersiveModeToDialog(dialog)
    }

    /**
     * Show trial expired dialog
     */
    fun showTrialExpiredDialog() {
        // Same purchase dialog with the expired notice made visible.
        showPurchaseDialog(isTrialExpired = true)
    }

    /**
     * Show voice activation dialog (when user turns on switch)
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun showVoiceActivationDialog(switch: Switch, onSuccess: () -> Unit) {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_voice_activation, null)

        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<Button>(R.id.buttonPrimary).setOnClickListener {
            Log.i(TAG, "🎤 User chose to start trial")
            dialog.dismiss()
            // This dialog's flow enables voice once the trial has started, on the server or
            // locally. See startTrialOnServer.
            startTrialOnServer(switch, onSuccess)
        }

        dialogView.findViewById<Button>(R.id.buttonSecondary).setOnClickListener {
            Log.i(TAG, "🎤 User chose to activate")
            dialog.dismiss()
            showPurchaseDialog()
        }

        dialogView.findViewById<TextView>(R.id.buttonCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        DialogHelper.applyImmersiveModeToDialog(dialog)
    }

    /**
     * Update voice license display in sidebar
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun updateVoiceLicenseDisplay(voiceEnabled: Boolean) {
        val voiceLicenseContainer = activity.findViewById<LinearLayout>(R.id.voiceLicenseContainer)
        val voiceLicenseStatus = activity.findViewById<TextView>(R.id.textVoiceLicenseStatus)
        val textPurchaseNow = activity.findViewById<TextView>(R.id.textPurchaseNow)

        // Also update Show Responses state
        updateShowResponsesEnabled?.invoke(voiceEnabled)

        // When voice is off, the license status is never read, so the auto-disable branch below
        // cannot run.
        if (!voiceEnabled) {
            // Voice disabled - hide license container
            voiceLicenseContainer?.visibility = View.GONE
            return
        }

        // Voice enabled - show license container
        voiceLicenseContainer?.visibility = View.VISIBLE

        val licenseStatus = voiceLicenseManager.getLicenseStatus()
        voiceLicenseStatus?.text = licenseStatus.message

        // Household-gating guard: show friendlier text if grant came from derived propagation.
        if (licenseStatus.status == LicenseStatus.Status.ACTIVE &&
            halitePrefs.voice.voiceLicenseDerived
        ) {
            // Grant came from a shared household license — show a friendlier name.
            voiceLicenseStatus?.text = "Shared household license"
        }

        // Set click listener for "Purchase Now" link
        textPurchaseNow?.setOnClickListener {
            showPurchaseDialog()
        }

        // Update styling based on status
        when {
            // Updating the display has a side effect here: a call with voiceEnabled = true can
            // leave voice off in prefs, on the switch and in the callbacks.
            licenseStatus.status == LicenseStatus.Status.TRIAL_EXPIRED -> {
                // Auto-disable voice when trial expires
                Log.i(TAG, "🎤 Trial expired - auto-disabling voice")
                val switchView = activity.findViewById<Switch>(R.id.switchVoiceCommands)
                switchView?.isChecked = false
                halitePrefs.voice.voiceEnabled = false
                onVoiceEnabledChanged?.invoke(false)
                updateAudioSectionVisibility?.invoke(false)
                updateShowResponsesEnabled?.invoke(false)
                // Show expired styling
                voiceLicenseStatus?.setTextColor(0xFFFF5722.toInt())
                textPurchaseNow?.visibility = View.GONE
            }
            licenseStatus.status == LicenseStatus.Status.ACTIVE -> {
                // Paid license - green
                voiceLicenseStatus?.setTextColor(0xFF4CAF50.toInt())
                textPurchaseNow?.visibility = View.GONE
            }
            // TRIAL_ACTIVE is the only state that shows the purchase link.
            licenseStatus.status == LicenseStatus.Status.TRIAL_ACTIVE -> {
                // Active trial - theme color
                voiceLicenseStatus?.setTextColor(activity.getColor(R.color.text_secondary))
                // Show "Get Voice Commands" for active trial
                textPurchaseNow?.visibility = View.VISIBLE
            }
            else -> {
                // NONE or other - theme color
                voiceLicenseStatus?.setTextColor(activity.getColor(R.color.text_secondary))
                textPurchaseNow?.visibility = View.GONE
            }
        }
    }

    // =========================================================================
    // Server API methods (using coroutines - non-blocking)
    // =========================================================================

    /**
     * Start trial on server, then enable voice
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private fun startTrialOnServer(switchView: Switch, onSuccess: () -> Unit) {
        Toast.makeText(activity, "Starting trial...", Toast.LENGTH_SHORT).show()

        scope.launch {
            TrialServerStart(this@VoiceLicenseUI, switchView, onSuccess).run()
        }
    }

    /**
     * Handle a tap on the voice commands switch: disable voice, or enable it once a
     * subscription, license or trial allows it
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun handleVoiceToggle(switchVoiceCommands: Switch, onSuccess: () -> Unit) {
        // A checked switch is read as voice currently on, so this branch turns everything off and
        // returns. Every other case goes through the entitlement checks below.
        if (switchVoiceCommands.isChecked) {
            disableVoice(switchVoiceCommands)
            return
        }

        // The subscription is checked before any local license or trial, so a subscriber never
        // starts or uses a voice trial.
        if (hasCloudVoiceEntitlement()) {
            Log.i(TAG, "🎤 Cloud subscription entitles voice — skipping voice-license trial")
            voiceLicenseManager.markEntitledBySubscription()
            enableVoiceAfterCheck(switchVoiceCommands, onSuccess)
            return
        }

        // The local status is read first. ACTIVE and TRIAL_ACTIVE enable voice without a network
        // call.
        when (voiceLicenseManager.getLicenseStatus().status) {
            LicenseStatus.Status.ACTIVE -> {
                enableVoiceAfterCheck(switchVoiceCommands, onSuccess)
            }
            LicenseStatus.Status.TRIAL_ACTIVE -> {
                enableVoiceAfterCheck(switchVoiceCommands, onSuccess)
            }
            LicenseStatus.Status.TRIAL_EXPIRED -> {
                Log.i(TAG, "🎤 Trial expired locally, checking server for extension...")
                scope.launch {
                    // The server may have extended the trial. Voice is enabled only if the call
                    // succeeds and the trial is not expired; anything else shows the expired
                    // purchase dialog.
                    val result = voiceLicenseManager.startTrialOnServer()
                    if (result.success && !result.isExpired) {
                        Log.i(TAG, "🎤 Trial was extended! Enabling voice...")
                        enableVoiceAfterCheck(switchVoiceCommands, onSuccess)
                    } else {
                        showTrialExpiredDialog()
                    }
                }
            }
            LicenseStatus.Status.NONE -> {
                Log.i(TAG, "🎤 No local license/trial, checking server...")
                scope.launch {
                    // Try to recover a license first, then a trial
                    val licenseResult = voiceLicenseManager.recoverLicenseFromServer()
                    if (licenseResult.hasLicense) {
                        Log.i(TAG, "🎤 License recovered from server!")
                        enableVoiceAfterCheck(switchVoiceCommands, onSuccess)
                        return@launch
                    }
                    val trialResult = voiceLicenseManager.recoverTrialFromServer()
                    // A trial the server has just created is not accepted here. Recovery counts
                    // only for an existing trial, and a new one falls to the activation dialog so
                    // the user chooses to start it.
                    if (!trialResult.isNewTrial && trialResult.success) {
                        if (trialResult.isExpired) {
                            Log.i(TAG, "🎤 Trial recovered but expired")
                            showTrialExpiredDialog()
                        } else {
                            Log.i(TAG, "🎤 Trial recovered from server!")
                            enableVoiceAfterCheck(switchVoiceCommands, onSuccess)
                        }
                    } else {
                        showVoiceActivationDialog(switchVoiceCommands, onSuccess)
                    }
                }
            }
            else -> {
                showVoiceActivationDialog(switchVoiceCommands, onSuccess)
            }
        }
    }

    /**
     * Check if license/trial is valid before enabling voice
     */
    fun checkLicenseForEnable(onAllow: () -> Unit) {
        // A cloud subscription entitles voice commands. Check this before the local
        // voice-license/trial flow; fall through to the trial flow if there's no
        // entitling subscription.
        if (hasCloudVoiceEntitlement()) {
            Log.i(TAG, "🎤 Cloud subscription entitles voice — skipping voice-license trial")
            PersistentLog.info(
                "VOICE_ENABLE",
                "Cloud-entitled account → voice allowed, trial skipped"
            )
            // Record the subscription entitlement, then allow voice.
            voiceLicenseManager.markEntitledBySubscription()
            Toast.makeText(activity, "Voice included with your subscription", Toast.LENGTH_SHORT).show()
            onAllow()
            return
        }

        val licenseStatus = voiceLicenseManager.getLicenseStatus()
        Log.i(TAG, "🎤 checkLicenseForEnable: status=${licenseStatus.status}, message=${licenseStatus.message}")
        PersistentLog.info("VOICE_ENABLE", "checkLicenseForEnable entry: status=${licenseStatus.status}")

        when (licenseStatus.status) {
            LicenseStatus.Status.ACTIVE -> {
                Log.i(TAG, "🎤 License active — enabling voice")
                PersistentLog.info("VOICE_ENABLE", "ACTIVE branch → onAllow")
                Toast.makeText(activity, "Voice license active", Toast.LENGTH_SHORT).show()
                onAllow()
            }
            LicenseStatus.Status.TRIAL_ACTIVE -> {
                Log.i(TAG, "🎤 Trial active (${licenseStatus.trialDaysRemaining} days) — enabling voice")
                PersistentLog.info("VOICE_ENABLE", "TRIAL_ACTIVE branch (${licenseStatus.trialDaysRemaining}d) → onAllow")
                Toast.makeText(activity, "Trial: ${licenseStatus.trialDaysRemaining} days remaining", Toast.LENGTH_SHORT).show()
                onAllow()
            }
            LicenseStatus.Status.TRIAL_EXPIRED -> {
                Log.i(TAG, "🎤 Trial expired locally, checking server for extension...")
                PersistentLog.info("VOICE_ENABLE", "TRIAL_EXPIRED branch — checking server for extension")
                Toast.makeText(activity, "Checking voice license…", Toast.LENGTH_SHORT).show()
                scope.launch {
                    // Same extension check as in handleVoiceToggle, capped at 5 s. onAllow runs
                    // only for a successful, unexpired result.
                    checkTrialExpiryForEnable(onAllow)
                }
            }
            LicenseStatus.Status.NONE -> {
                Log.i(TAG, "🎤 No local license/trial, checking server...")
                PersistentLog.info("VOICE_ENABLE", "NONE branch — checking server for license/trial")
                Toast.makeText(activity, "Checking voice license…", Toast.LENGTH_SHORT).show()
                scope.launch {
                    // Try to recover a license first, then a trial. The activation dialog that
                    // may follow checks canShowUI before building anything.
                    checkRecoveryForEnable(onAllow)
                }
            }
            else -> {
                PersistentLog.info("VOICE_ENABLE", "${licenseStatus.status} branch → activation dialog")
                showVoiceActivationDialogForSchema(onAllow)
            }
        }
    }

    /**
     * Show voice commands activation dialog for the schema flow
     */
    internal fun showVoiceActivationDialogForSchema(onActivated: () -> Unit) {
        // These paths run after async server calls. If the activity is finishing or destroyed,
        // nothing is shown and only a warning is logged.
        if (!canShowUI()) {
            PersistentLog.warn("VOICE_ENABLE", "showVoiceActivationDialogForSchema skipped (canShowUI=false)")
            return
        }
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_voice_activation, null)

        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<Button>(R.id.buttonPrimary).setOnClickListener {
            Log.i(TAG, "🎤 User chose to start trial (schema)")
            PersistentLog.info("VOICE_ENABLE", "activation dialog: user tapped Start Trial")
            dialog.dismiss()
            Toast.makeText(activity, "Starting trial...", Toast.LENGTH_SHORT).show()
            scope.launch {
                // In this flow success calls onActivated; a server that fails or does not answer
                // falls back to the local trial.
                SchemaTrialStart(this@VoiceLicenseUI, onActivated).run()
            }
        }

        dialogView.findViewById<Button>(R.id.buttonSecondary).setOnClickListener {
            Log.i(TAG, "🎤 User chose to activate (schema)")
            PersistentLog.info("VOICE_ENABLE", "activation dialog: user tapped Activate")
            dialog.dismiss()
            showPurchaseDialog()
        }

        dialogView.findViewById<TextView>(R.id.buttonCancel).setOnClickListener {
            PersistentLog.info("VOICE_ENABLE", "activation dialog: user tapped Cancel")
            dialog.dismiss()
        }

        // The dialog can be cancelled, so this logs every dismissal: the buttons, back, and
        // touches outside the card.
        dialog.setOnDismissListener {
            PersistentLog.info("VOICE_ENABLE", "activation dialog dismissed")
        }

        // Single try/catch around show() so any exception leaves a trace
        try {
            dialog.show()
            PersistentLog.info("VOICE_ENABLE", "activation dialog shown")
            DialogHelper.applyImmersiveModeToDialog(dialog)
        } catch (e: Exception) {
            PersistentLog.error("VOICE_ENABLE", "activation dialog show() threw", e)
        }
    }

}
