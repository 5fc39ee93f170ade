/*
 * Shows the seek bar's progress as a percentage label on every change, but passes only changes
 * made by the user to the settings callbacks; releasing the thumb only logs the final value.
 */
package com.qualario.Dashie.halite.sidebar

import android.util.Log
import android.widget.SeekBar
import android.widget.TextView

/**
 * SeekBar listener for manual brightness control.
 */
class BrightnessSeekBarListener(
    private val textBrightnessValue: TextView?,
    private val callbacks: SettingsCallbacks
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        textBrightnessValue?.text = "$progress%"
        // Calls to setProgress from code still update the label but skip the callback.
        if (fromUser) {
            callbacks.onManualBrightnessChanged(progress)
            Log.d("SettingsWiring", "🔆 Manual brightness: $progress%")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        Log.i("SettingsWiring", "🔆 Manual brightness set to ${seekBar?.progress}%")
    }
}
