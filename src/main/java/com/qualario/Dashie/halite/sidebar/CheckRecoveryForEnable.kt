package com.qualario.Dashie.halite.sidebar

import android.util.Log
import android.widget.Toast
import com.qualario.Dashie.halite.VoiceLicenseManager
import com.qualario.Dashie.halite.diagnostics.PersistentLog
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Check for recovery before showing voice activation dialog for NONE state.
 * First tries to recover a full license from server.
 * Falls back to trial recovery if no full license found.
 */
internal suspend fun VoiceLicenseUI.checkRecoveryForEnable(onAllow: () -> Unit) {
    // First try to recover full license
    val recoverResult = try {
        // Capped at 5000 ms. A timeout and an exception both become null, and both fall through to
        // trial recovery.
        withTimeoutOrNull(5000) {
            voiceLicenseManager.recoverLicenseFromServer()
        }
    } catch (e: Exception) {
        PersistentLog.error("VOICE_ENABLE", "recoverLicenseFromServer threw", e)
        null
    }

    // If license was recovered, use it
    if (recoverResult != null && recoverResult.hasLicense) {
        Log.i("VoiceLicenseUI", "🎤 License recovered from server!")
        PersistentLog.info("VOICE_ENABLE", "NONE → license recovered from server → onAllow")
        activity.runOnUiThread { handleLicenseRecoveredResult(this, onAllow) }
        // Return here so trial recovery never runs once a full license is found.
        return
    }

    // No license found - try trial recovery
    val trialResult = try {
        withTimeoutOrNull(5000) {
            voiceLicenseManager.recoverTrialFromServer()
        }
    } catch (e: Exception) {
        PersistentLog.error("VOICE_ENABLE", "recoverTrialFromServer threw", e)
        null
    }

    activity.runOnUiThread { handleTrialRecoveryResult(this, trialResult, onAllow) }
}

/**
 * Dispatch trial-recovery result back on the UI thread.
 *
 * Does nothing but log when `canShowUI()` is false.
 */
private fun handleTrialRecoveryResult(
    ui: VoiceLicenseUI,
    trialResult: VoiceLicenseManager.StartTrialResult?,
    onAllow: () -> Unit
) {
    if (!ui.canShowUI()) {
        PersistentLog.warn("VOICE_ENABLE", "NONE/trial-recovery runOnUiThread aborted (canShowUI=false, isFinishing=${ui.activity.isFinishing()}, isDestroyed=${ui.activity.isDestroyed()})")
        return
    }
    when {
        // An unreachable server leads to the activation dialog here, not the expired dialog as in
        // the trial-expiry check.
        trialResult == null -> {
            // Server unreachable (timeout or exception) → activation dialog
            PersistentLog.warn("VOICE_ENABLE", "NONE → server unreachable (timeout/exception) → activation dialog")
            ui.showVoiceActivationDialogForSchema(onAllow)
        }
        // This branch must come before the plain success branch. Otherwise an expired existing
        // trial would reach onAllow.
        !trialResult.isNewTrial && trialResult.success && trialResult.isExpired -> {
            // Existing trial but expired
            PersistentLog.info("VOICE_ENABLE", "NONE → existing trial expired on server → trial expired dialog")
            ui.showTrialExpiredDialog()
        }
        !trialResult.isNewTrial && trialResult.success -> {
            // Existing trial still valid
            PersistentLog.info("VOICE_ENABLE", "NONE → existing trial active on server → onAllow")
            Toast.makeText(ui.activity, "Trial active", Toast.LENGTH_SHORT).show()
            onAllow()
        }
        else -> {
            // No existing trial - show activation dialog
            PersistentLog.info("VOICE_ENABLE", "NONE → no recoverable license/trial (isNewTrial=${trialResult.isNewTrial}, success=${trialResult.success}) → activation dialog")
            // Reached when isNewTrial is true or success is false.
            ui.showVoiceActivationDialogForSchema(onAllow)
        }
    }
}

/**
 * Handle successful license recovery.
 * Shows a toast and proceeds with onAllow.
 *
 * Does nothing but log when `canShowUI()` is false.
 */
private fun handleLicenseRecoveredResult(
    ui: VoiceLicenseUI,
    onAllow: () -> Unit
) {
    if (!ui.canShowUI()) {
        PersistentLog.warn("VOICE_ENABLE", "NONE/license-recovered runOnUiThread aborted (canShowUI=false)")
        return
    }
    Toast.makeText(ui.activity, "Voice license active", Toast.LENGTH_SHORT).show()
    onAllow()
}
