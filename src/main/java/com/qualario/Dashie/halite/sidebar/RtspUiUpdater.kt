package com.qualario.Dashie.halite.sidebar

import android.os.Handler
import android.util.Log
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Helper class for RTSP UI update loop.
 */
class RtspUiUpdater(
    private val pollCount: Ref.IntRef,
    private val callbacks: SettingsCallbacks,
    private val textRtspUrl: TextView?,
    private val textRtspHint: TextView?,
    private val wiring: SettingsWiring,
    private val handler: Handler
) : Runnable {

    override fun run() {
        // The count goes up before the check, so the elapsed time is pollCount × 500 ms. For
        // example, ready on the third poll logs 1500 ms.
        pollCount.element++
        if (callbacks.isRtspServerRunning()) {
            textRtspUrl?.setText(callbacks.getRtspStreamUrl())
            textRtspHint?.setText("Streaming to Home Assistant")
            wiring.updateRtspWarning(callbacks)
            Log.i("SettingsWiring", "\uD83D\uDCF9 RTSP server ready after ${pollCount.element * 500}ms")
        } else if (pollCount.element < 30) {
            handler.postDelayed(this, 500)
        } else {
            textRtspUrl?.setText("Failed to start")
            textRtspHint?.setText("Check permissions")
            wiring.updateRtspWarning(callbacks)
            Log.w("SettingsWiring", "\uD83D\uDCF9 RTSP server failed to start after 15s")
        }
    }
}
