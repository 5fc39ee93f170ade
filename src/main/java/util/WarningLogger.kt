package util

import android.util.Log

/** Logs a warning made of a fixed text and a message that may be null. */
object WarningLogger {
    fun warn(prefix: String, message: String?, tag: String) {
        Log.w(tag, "$prefix$message")
    }
}
