package com.qualario.Dashie.halite.sidebar.dialogs

import android.app.Dialog
import android.view.View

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
}
