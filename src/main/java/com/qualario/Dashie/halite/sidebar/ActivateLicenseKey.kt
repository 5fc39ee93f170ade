/*
 * Activates a voice license key, then moves to the UI thread to handle the result. On success it
 * turns voice on and closes the activation dialog. On failure it re-enables the Activate button
 * and shows the failure message. None of this UI work runs when canShowUI() is false.
 */
package com.qualario.Dashie.halite.sidebar

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.qualario.Dashie.halite.R

internal suspend fun VoiceLicenseUI.activateLicenseKey(
    key: String,
    licenseKeyInput: EditText?,
    dialog: AlertDialog,
    activateButton: Button,
    statusText: TextView?
) {
    // Done before any view is touched; every view change below happens inside runOnUiThread.
    val result = voiceLicenseManager.activateLicenseKey(key)

    activity.runOnUiThread {
        if (canShowUI()) {
            if (result.success) {
                // SUCCESS: Enable voice automatically and close dialog
                // Dismiss keyboard before closing dialog
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                licenseKeyInput?.windowToken?.let { token ->
                    inputMethodManager.hideSoftInputFromWindow(token, 0)
                }

                // The stored preference, the visible switch and the callbacks all receive true, so
                // they agree once the dialog closes.
                halitePrefs.voice.voiceEnabled = true
                activity.findViewById<Switch>(R.id.switchVoiceCommands)?.isChecked = true
                dialog.dismiss()
                onVoiceEnabledChanged?.invoke(true)
                updateAudioSectionVisibility?.invoke(true)
                updateVoiceLicenseDisplayCallback?.invoke(true)
                Toast.makeText(activity, "Voice activated!", Toast.LENGTH_SHORT).show()
            } else {
                // FAILED: Reset button so user can try again
                activateButton.isEnabled = true
                activateButton.text = "Activate"
                // The manager's message is shown as is; if statusText is null, no failure text
                // appears.
                statusText?.visibility = View.VISIBLE
                statusText?.text = result.message
            }
        }
    }
}
