package com.qualario.Dashie.halite.sidebar.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout

object DialogHelper {
    /**
     * Hides the status and navigation bars on the dialog's window, as the dashboard hides them on
     * its own, so a dialog does not bring them back. Call it after show().
     */
    @Suppress("DEPRECATION")
    fun applyImmersiveModeToDialog(dialog: Dialog) {
        dialog.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }

    /** Shows the dialog that [builder] makes, with the system bars hidden on it. */
    fun show(builder: AlertDialog.Builder): AlertDialog =
        builder.create().also { it.show(); applyImmersiveModeToDialog(it) }

    /** Vertical, padded content for a dialog built in code. */
    fun column(context: Context, vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = (20 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
        views.forEach { addView(it) }
    }
}
