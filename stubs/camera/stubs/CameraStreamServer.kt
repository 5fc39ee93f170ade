// Stand-in for the app's camera RTSP streaming server, which needs a device camera that this host
// lacks. It starts and stops on request, binds a listening socket on this machine (loopback) once
// "started", and reports running and its rtsp:// URL with the chosen resolution and frame rate. It
// streams no video.
package stubs

import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket

class CameraStreamServer {
    companion object {
        /** A real server needs a moment to open the camera before it serves. */
        private const val STARTUP_DELAY_MS = 300L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var socket: ServerSocket? = null
    private val startTask = Runnable {
        socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    }

    var resolution = "720p"
    var fps = 15
    var motionDetection = false

    val isRunning: Boolean get() = socket != null

    val url: String
        get() = "rtsp://${InetAddress.getLoopbackAddress().hostAddress}:${socket?.localPort}/camera?resolution=$resolution&fps=$fps"

    fun start() {
        if (isRunning) return
        handler.removeCallbacks(startTask)
        handler.postDelayed(startTask, STARTUP_DELAY_MS)
    }

    fun stop() {
        handler.removeCallbacks(startTask)
        socket?.close()
        socket = null
    }
}
