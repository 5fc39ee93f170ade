/*
 * Polls whether the RTSP server is running and reposts itself on the handler every 500 ms; once
 * the server is running, or after 30 runs, it fills the URL and hint labels, refreshes the warning
 * and stops.
 */
package com.qualario.Dashie.halite.sidebar

import android.os.Handler
import android.util.Log
import android.widget.TextView

/**
 * Helper class for RTSP UI update loop.
 */
class RtspUiUpdater(
    private val callbacks: SettingsCallbacks,
    private val textRtspUrl: TextView?,
    private val textRtspHint: TextView?,
    private val wiring: SettingsWiring,
    private val handler: Handler
) : Runnable {

    private var pollCount = 0

    override fun run() {
        pollCount++
        if (callbacks.isRtspServerRunning()) {
            textRtspUrl?.text = callbacks.getRtspStreamUrl()
            textRtspHint?.text = "Streaming to Home Assistant"
            wiring.updateRtspWarning(callbacks)
            // For example, if the server is ready on the 4th run, this logs 2000ms.
            Log.i("SettingsWiring", "📹 RTSP server ready after ${pollCount * 500}ms")
        } else if (pollCount < 30) {
            // Runs 1 to 29 repost themselves; the 30th failing run takes the failure branch
            // instead, about 15 s in.
            handler.postDelayed(this, 500)
        } else {
            textRtspUrl?.text = "Failed to start"
            textRtspHint?.text = "Check permissions"
            wiring.updateRtspWarning(callbacks)
            Log.w("SettingsWiring", "📹 RTSP server failed to start after 15s")
        }
    }
}
