package com.qualario.Dashie.halite.diagnostics

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log lines that are also kept in a file under the app's files dir, so a flow can be traced after
 * the fact. Until [init] runs the lines only go to the log.
 */
object PersistentLog {
    private const val FILE_NAME = "persistent.log"

    @Volatile
    private var file: File? = null

    fun init(context: Context) {
        file = File(context.filesDir, FILE_NAME)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
        append("I", tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
        append("W", tag, message)
    }

    fun error(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
        append("E", tag, if (error == null) message else "$message: $error")
    }

    private fun append(level: String, tag: String, message: String) {
        val target = file ?: return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        try {
            synchronized(this) { target.appendText("$time $level/$tag: $message\n") }
        } catch (e: Exception) {
            Log.w("PersistentLog", "Could not write ${target.path}: ${e.message}")
        }
    }
}
