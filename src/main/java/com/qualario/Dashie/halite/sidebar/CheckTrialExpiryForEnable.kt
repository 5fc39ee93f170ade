package com.qualario.Dashie.halite.sidebar

import android.util.Log
import com.qualario.Dashie.halite.VoiceLicenseManager
import com.qualario.Dashie.halite.diagnostics.PersistentLog
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asks the server to start a trial again when the trial looks expired. A timeout after 5000 ms and
 * an exception both end as null, which shows the expired dialog.
 */
internal suspend fun VoiceLicenseUI.checkTrialExpiryForEnable(onAllow: () -> Unit) {
    val trialResult = try {
        withTimeoutOrNull(5000) {
            voiceLicenseManager.startTrialOnServer()
        }
    } catch (e: Exception) {
        PersistentLog.error("VOICE_ENABLE", "TRIAL_EXPIRED server check threw", e)
        null
    }

    // This suspend function may resume off the main thread, so the result is handled on the UI
    // thread. canShowUI is checked there because the activity may have closed during the wait.
    activity.runOnUiThread { handleTrialExpiryResult(this, trialResult, onAllow) }
}

/**
 * Dispatch the server-side trial re-check result back on the UI thread.
 *
 * Does nothing but log when `canShowUI()` is false.
 */
private fun handleTrialExpiryResult(
    ui: VoiceLicenseUI,
    trialResult: VoiceLicenseManager.StartTrialResult?,
    onAllow: () -> Unit
) {
    if (!ui.canShowUI()) {
        PersistentLog.warn("VOICE_ENABLE", "TRIAL_EXPIRED runOnUiThread aborted (canShowUI=false, isFinishing=${ui.activity.isFinishing()}, isDestroyed=${ui.activity.isDestroyed()})")
        return
    }
    when {
        trialResult == null -> {
            // Server error or timeout → show trial expired dialog
            PersistentLog.warn("VOICE_ENABLE", "TRIAL_EXPIRED server check timed out/failed → trial expired dialog")
            ui.showTrialExpiredDialog()
        }
        // Success alone is not enough. A successful reply that is still expired falls to the
        // expired dialog.
        trialResult.success && !trialResult.isExpired -> {
            // Trial was extended! Proceed.
            Log.i("VoiceLicenseUI", "🎤 Trial was extended! Enabling voice...")
            PersistentLog.info("VOICE_ENABLE", "TRIAL_EXPIRED extended by server → onAllow")
            onAllow()
        }
        else -> {
            // Still expired → show trial expired dialog
            PersistentLog.info("VOICE_ENABLE", "TRIAL_EXPIRED still expired → trial expired dialog")
            ui.showTrialExpiredDialog()
        }
    }
}
