package com.qualario.Dashie.halite.sidebar

import android.app.AlertDialog
import android.util.Log
import android.widget.Button
import android.widget.Toast
import com.qualario.Dashie.halite.VoiceLicenseManager

/**
 * Recover-license-from-server worker for [VoiceLicenseUI.showPurchaseDialog].
 *
 * Receives the live [ui] reference plus the [dialog] + [button] it
 * needs to update on completion (the dialog is dismissed on success
 * before [VoiceLicenseUI.restartApp] fires; the button is re-enabled
 * on failure so the user can retry).
 *
 * The UI mutation runs on the activity's UI thread via [applyLicenseResult].
 */
internal class PurchaseDialogRecovery(
    private val ui: VoiceLicenseUI,
    private val dialog: AlertDialog,
    private val button: Button
) {
    suspend fun run() {
        ui.voiceLicenseManager.let { vlm ->
            val result = vlm.recoverLicenseFromServer()
            ui.activity.runOnUiThread {
                applyLicenseResult(
                    ui = ui,
                    result = result,
                    dialog = dialog,
                    button = button
                )
            }
        }
    }

    companion object {
        /**
         * Applies the server's recover-license answer: activates voice and
         * restarts the app when a license was found, otherwise re-enables
         * the button and tells the user no license exists yet.
         */
        fun applyLicenseResult(
            ui: VoiceLicenseUI,
            result: VoiceLicenseManager.RecoverLicenseResult,
            dialog: AlertDialog,
            button: Button
        ) {
            if (!ui.canShowUI()) return

            if (result.hasLicense) {
                Log.i("VoiceLicenseUI", "🎤 License recovered from server! Restarting app...")

                // Enable voice pref before restarting
                ui.halitePrefs.voice.voiceEnabled = true

                dialog.dismiss()
                Toast.makeText(ui.activity, "Voice activated! Restarting...", Toast.LENGTH_SHORT).show()
                ui.restartApp()
            } else {
                Log.i("VoiceLicenseUI", "🎤 No license found on server")
                button.isEnabled = true
                button.text = "Check License"

                // Show feedback so user knows the check happened
                Toast.makeText(
                    ui.activity,
                    "No license found. Please complete purchase first.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }
}
