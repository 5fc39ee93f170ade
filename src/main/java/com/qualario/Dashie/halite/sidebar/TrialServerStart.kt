package com.qualario.Dashie.halite.sidebar

import android.util.Log
import android.widget.Switch
import android.widget.Toast
import com.qualario.Dashie.halite.VoiceLicenseManager

/**
 * Server-aware trial-start worker for [VoiceLicenseUI].
 *
 * Captures the [VoiceLicenseUI] reference + the switch it must
 * update + the caller's [onSuccess] lambda. After the suspend
 * `startTrialOnServer()` call returns, the result is marshalled back
 * to the host activity's UI thread, where [applyTrialServerResult]
 * routes to the enable-voice path, the trial-expired dialog, or the
 * local fallback depending on the result branch.
 */
internal class TrialServerStart(
    private val ui: VoiceLicenseUI,
    private val switch: Switch,
    private val onSuccess: () -> Unit
) {
    suspend fun run() {
        val serverResult = ui.voiceLicenseManager.startTrialOnServer()
        ui.activity.runOnUiThread {
            applyTrialServerResult(ui = ui, result = serverResult, switch = switch, onSuccess = onSuccess)
        }
    }

    internal companion object {
        /**
         * Decides what to do with the [VoiceLicenseManager.StartTrialResult]
         * produced by [run]'s `startTrialOnServer()` call.
         *
         * Branches:
         * - success && expired → log + [Toast] + showTrialExpiredDialog
         * - success && active → log + enableVoiceAfterCheck + [Toast]
         * - failure → log + [Toast] + local fallback via
         *   `voiceLicenseManager.startTrial()` + enableVoiceAfterCheck
         *
         * Does nothing when the UI can no longer be shown.
         */
        fun applyTrialServerResult(
            ui: VoiceLicenseUI,
            result: VoiceLicenseManager.StartTrialResult,
            switch: Switch,
            onSuccess: () -> Unit
        ) {
            if (!ui.canShowUI()) return

            if (result.success) {
                if (result.isExpired) {
                    Log.i("VoiceLicenseUI", "🎤 Server says trial already expired")
                    Toast.makeText(ui.activity, "Trial has expired", Toast.LENGTH_SHORT).show()
                    ui.showTrialExpiredDialog()
                } else {
                    Log.i("VoiceLicenseUI", "🎤 Trial ${if (result.isNewTrial) "started" else "retrieved"} from server - enabling voice")
                    ui.enableVoiceAfterCheck(switch, onSuccess)
                    Toast.makeText(ui.activity,
                        if (result.isNewTrial) "Trial started!" else "Trial active!",
                        Toast.LENGTH_SHORT).show()
                }
            } else {
                // Server error - fall back to local trial
                Log.w("VoiceLicenseUI", "🎤 Server trial failed, falling back to local: ${result.error}")
                Toast.makeText(ui.activity, "Starting trial offline...", Toast.LENGTH_SHORT).show()
                ui.voiceLicenseManager.startTrial()
                ui.enableVoiceAfterCheck(switch, onSuccess)
            }
        }
    }
}
