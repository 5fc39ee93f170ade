/*
 * Builds the dialog from the stored connection values and, on Save, writes all three back. It
 * fires the enabled listener only when enabled or speaker-only changed, and the entity listener
 * only when the trimmed entity changed. It then pushes the full config to the page. The host sets
 * the web view, relay flag and listeners through the setters. All of them are read when Save is
 * pressed, so a setter called while the dialog is open still applies.
 */
package com.qualario.Dashie.halite.sidebar.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.qualario.Dashie.halite.HalitePreferences
import org.json.JSONObject

/**
 * Music player settings dialog: enabled, speaker-only and the player entity. Save stores them,
 * tells the listeners what changed and hands the new config to the dashboard page.
 */
class MusicPlayerDialogs(
    private val activity: Activity,
    private val halitePrefs: HalitePreferences
) {
    companion object {
        private const val TAG = "MusicPlayerDialogs"
    }

    /**
     * Null means the config is only stored, not pushed to a page.
     */
    private var webView: WebView? = null
    /**
     * Passed to the page as shellRelay; the dialog does not offer it.
     */
    private var useShellRelay = false
    private var onEnabledChanged: ((Boolean) -> Unit)? = null
    private var onEntityChanged: ((String) -> Unit)? = null

    fun setWebView(webView: WebView?) { this.webView = webView }

    fun setUseShellRelay(useShellRelay: Boolean) { this.useShellRelay = useShellRelay }

    fun setOnMusicPlayerEnabledChanged(listener: (Boolean) -> Unit) { onEnabledChanged = listener }

    fun setOnMusicPlayerEntityChanged(listener: (String) -> Unit) { onEntityChanged = listener }

    fun showMusicPlayerSettingsDialog() {
        val connection = halitePrefs.connection
        val checkEnabled = CheckBox(activity).apply { text = "Enabled"; isChecked = connection.musicPlayerEnabled }
        val checkSpeakerOnly = CheckBox(activity).apply { text = "Speaker only"; isChecked = connection.musicSpeakerOnly }
        val inputEntity = EditText(activity).apply {
            hint = "media_player.living_room"
            isSingleLine = true
            setText(connection.musicPlayerEntityId)
        }
        val content = DialogHelper.column(
            activity, checkEnabled, checkSpeakerOnly, TextView(activity).apply { text = "Player entity" }, inputEntity
        )

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Music Player")
            .setView(content)
            .setPositiveButton("Save") { _, _ ->
                val enabled = checkEnabled.isChecked
                val speakerOnly = checkSpeakerOnly.isChecked
                // Trimmed, so surrounding spaces alone do not count as an entity change; an empty
                // field is stored as "".
                val entity = inputEntity.text.toString().trim()
                // Must be computed before the writes below, or both flags would always be false.
                // Example: stored enabled=true, speakerOnly=false; saving true, true gives
                // stateChanged=true.
                val stateChanged = enabled != connection.musicPlayerEnabled || speakerOnly != connection.musicSpeakerOnly
                val entityChanged = entity != connection.musicPlayerEntityId
                connection.musicPlayerEnabled = enabled
                connection.musicSpeakerOnly = speakerOnly
                connection.musicPlayerEntityId = entity
                Log.i(TAG, "🎵 Music player enabled=$enabled, speakerOnly=$speakerOnly, entity=$entity")

                // Receives only the enabled value, even when just speaker-only changed.
                if (stateChanged) onEnabledChanged?.invoke(enabled)
                if (entityChanged) onEntityChanged?.invoke(entity)

                // JSONObject.quote turns the entity into an escaped JavaScript string literal. The
                // window check skips pages without the function. The push happens on every Save,
                // changed or not.
                webView?.evaluateJavascript(
                    "if(window.dashieSetMusicPlayerConfig) dashieSetMusicPlayerConfig({enabled:$enabled," +
                        "speakerOnly:$speakerOnly,entityId:${JSONObject.quote(entity)},shellRelay:$useShellRelay});"
                , null)
            }
            .setNegativeButton("Cancel", null))
    }
}
