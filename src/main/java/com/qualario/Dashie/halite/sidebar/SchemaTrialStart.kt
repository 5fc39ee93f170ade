package com.qualario.Dashie.halite.sidebar

import android.util.Log
import android.widget.Toast
import com.qualario.Dashie.halite.VoiceLicenseManager
import com.qualario.Dashie.halite.diagnostics.PersistentLog
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Server-aware trial-start worker for
 * [VoiceLicenseUI.showVoiceActivationDialogForSchema].
 *
 * Captures the [VoiceLicenseUI] reference + the caller's [onAllow]
 * lambda. The server call is bounded by a 5 second timeout; the result
 * (null on timeout or failure) is handed to [applyStartTrialResult]
 * on the activity's UI thread.
 */
internal class SchemaTrialStart(
    private val ui: VoiceLicenseUI,
    private val onAllow: () -> Unit
) {
    suspend fun run() {
        val serverResult = try {
            withTimeoutOrNull(5000L) {
                ui.voiceLicenseManager.startTrialOnServer()
            }
        } catch (e: Exception) {
            PersistentLog.error("VOICE_ENABLE", "startTrialOnServer threw", e)
            null
        }
        ui.activity.runOnUiThread {
            applyStartTrialResult(ui = ui, result = serverResult, onAllow = onAllow)
        }
    }

    internal companion object {
        /**
         * Routes a [VoiceLicenseManager.StartTrialResult] (or null when the
         * server could not be reached) into the caller's [onAllow], falling
         * back to a local trial when the server did not succeed.
         */
        fun applyStartTrialResult(
            ui: VoiceLicenseUI,
            result: VoiceLicenseManager.StartTrialResult?,
            onAllow: () -> Unit
        ) {
            if (!ui.canShowUI()) {
                PersistentLog.warn("VOICE_ENABLE", "Start-Trial runOnUiThread aborted (canShowUI=false)")
                return
            }
            if (result == null) {
                // Network timeout/failure - fall back to local trial
                Log.w("VoiceLicenseUI", "🎤 Server trial timed out/failed, falling back to local")
                PersistentLog.warn("VOICE_ENABLE", "Start-Trial server unreachable → local fallback → onAllow")
                Toast.makeText(ui.activity, "Starting trial offline...", Toast.LENGTH_SHORT).show()
                ui.voiceLicenseManager.startTrial()
                onAllow()
                return
            }

            if (result.success) {
                if (result.isExpired) {
                    // Server says trial already expired - show expired dialog
                    PersistentLog.info("VOICE_ENABLE", "Start-Trial server says expired → trial expired dialog")
                    Toast.makeText(ui.activity, "Trial has expired", Toast.LENGTH_SHORT).show()
                    ui.showTrialExpiredDialog()
                    return
                }
                PersistentLog.info("VOICE_ENABLE", "Start-Trial server success (isNewTrial=${result.isNewTrial}) → onAllow")
                Toast.makeText(ui.activity,
                    if (result.isNewTrial) "Trial started!" else "Trial active!",
                    Toast.LENGTH_SHORT).show()
                onAllow()
            } else {
                // Server error - fall back to local trial
                Log.w("VoiceLicenseUI", "🎤 Server trial failed, falling back to local: ${result.error}")
                PersistentLog.warn("VOICE_ENABLE", "Start-Trial server returned failure (${result.error}) → local fallback → onAllow")
                Toast.makeText(ui.activity, "Starting trial offline...", Toast.LENGTH_SHORT).show()
                ui.voiceLicenseManager.startTrial()
                onAllow()
            }
        }
    }
}
