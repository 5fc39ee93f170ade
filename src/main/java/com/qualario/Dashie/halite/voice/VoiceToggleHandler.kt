package com.qualario.Dashie.halite.voice

import android.annotation.SuppressLint
import android.util.Log
import com.qualario.Dashie.halite.HalitePreferences
import com.qualario.Dashie.halite.VoiceLicenseManager
import com.qualario.Dashie.halite.VoiceLicenseManager.LicenseStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the voice commands toggle logic,
 * including server recovery, trial extension checks, and license status transitions.
 *
 * The caller provides UI callbacks for all dialogs so this class
 * stays decoupled from the Activity layer.
 */
class VoiceToggleHandler(
    private val voiceLicenseManager: VoiceLicenseManager,
    private val halitePrefs: HalitePreferences
) {

    companion object {
        private const val TAG = "VoiceToggleHandler"
    }

    /** Callbacks the Activity implements to drive UI transitions. */
    interface Callbacks {
        /** Voice commands were just enabled. */
        fun onVoiceEnabled()
        /** Voice commands were just disabled. */
        fun onVoiceDisabled()
        /** Show the "license recovered / trial recovered — restart required" prompt. */
        fun showRestartPrompt(message: String)
        /** Show the trial-expired dialog. */
        fun showTrialExpiredDialog()
        /** Show the license-activation / start-trial dialog. */
        fun showActivationDialog()
    }

    /**
     * Main dispatcher so every callback and preference write from the launched blocks runs on the
     * UI thread. SupervisorJob keeps one failed server call from cancelling the scope for later
     * toggles.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Called when the voice checkbox is toggled.
     *
     * @param isChecked  true if voice commands are currently on, so the toggle turns them off;
     *                   false if the user is trying to *enable* voice commands.
     * @param callbacks  UI callbacks implemented by the host Activity.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    fun handleToggle(isChecked: Boolean, callbacks: Callbacks) {
        if (isChecked) {
            // Disabling is immediate — no server checks needed
            halitePrefs.voice.voiceEnabled = false
            Log.i(TAG, "🎤 Voice commands = false")
            callbacks.onVoiceDisabled()
            return
        }

        // User is trying to ENABLE — check license AND recover from server if needed
        val status = voiceLicenseManager.getLicenseStatus()
        Log.i(TAG, "🎤 Checking license status: ${status.status}")

        when (status.status) {
            LicenseStatus.Status.ACTIVE -> {
                // Has valid license — enable voice
                enableVoice(callbacks)
            }
            LicenseStatus.Status.TRIAL_ACTIVE -> {
                // Trial is active locally — enable voice immediately
                enableVoice(callbacks)
                // For offline-started trials, sync to server in background
                if (voiceLicenseManager.isOfflineTrialPendingSync()) {
                    Log.i(TAG, "🎤 Offline trial detected, syncing to server in background...")
                    // The sync result is ignored. A failed sync does not undo enabling voice, and
                    // a later toggle retries while the pending flag holds.
                    scope.launch {
                        voiceLicenseManager.syncOfflineTrialToServer()
                    }
                }
            }
            LicenseStatus.Status.TRIAL_EXPIRED -> {
                // Local says expired — check server for extension before showing dialog
                Log.i(TAG, "🎤 Trial expired locally, checking server for extension...")
                // The outcome arrives asynchronously, so this call returns before any callback
                // fires.
                checkServerForTrialExtension(callbacks)
            }
            LicenseStatus.Status.NONE -> {
                // No local data — check server for existing license/trial
                Log.i(TAG, "🎤 No local license/trial, checking server...")
                checkServerForRecovery(callbacks)
            }
            else -> {
                // Any other status — show activation dialog
                callbacks.showActivationDialog()
            }
        }
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    private fun enableVoice(callbacks: Callbacks) {
        halitePrefs.voice.voiceEnabled = true
        Log.i(TAG, "🎤 Voice commands = true")
        callbacks.onVoiceEnabled()
    }

    /**
     * License recovery runs first. If a license is found, the trial endpoint is never queried.
     */
    private fun checkServerForRecovery(callbacks: Callbacks) {
        scope.launch {
            // Try license first
            val licenseRecovery = voiceLicenseManager.recoverLicenseFromServer()
            if (licenseRecovery.hasLicense) {
                Log.i(TAG, "🎤 License recovered from server!")
                // Voice is enabled before the restart prompt, so the setting stays on even if the
                // prompt is dismissed.
                enableVoice(callbacks)
                callbacks.showRestartPrompt(
                    "License recovered! A restart is required for voice commands to work."
                )
                return@launch
            }

            // Try trial recovery
            val trialRecovery = voiceLicenseManager.recoverTrialFromServer()
            // Only a trial that already existed on the server counts as recovered. A newly created
            // trial or a failed call falls through to the activation dialog.
            if (!trialRecovery.isNewTrial && trialRecovery.success) {
                if (trialRecovery.isExpired) {
                    Log.i(TAG, "🎤 Trial recovered but expired")
                    callbacks.showTrialExpiredDialog()
                } else {
                    Log.i(TAG, "🎤 Trial recovered from server!")
                    enableVoice(callbacks)
                    callbacks.showRestartPrompt(
                        "Trial recovered! A restart is required for voice commands to work."
                    )
                }
            } else {
                // No license or trial found on server — show activation dialog
                callbacks.showActivationDialog()
            }
        }
    }

    private fun checkServerForTrialExtension(callbacks: Callbacks) {
        scope.launch {
            // Any failure here, including no network, shows the expired dialog. Unlike the
            // recovery paths, success enables voice without a restart prompt.
            val result = voiceLicenseManager.startTrialOnServer()

            if (result.success && !result.isExpired) {
                // Trial was extended on server!
                Log.i(TAG, "🎤 Trial was extended! Enabling voice...")
                enableVoice(callbacks)
            } else {
                Log.i(TAG, "🎤 Trial still expired")
                callbacks.showTrialExpiredDialog()
            }
        }
    }
}
