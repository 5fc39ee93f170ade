package com.qualario.Dashie.halite

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the app as Android does: its launcher activity, created, started and resumed. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper's work that falls due within [ms]. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [done] holds, for work that crosses threads (HTTP calls). */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        idle(10)
        Thread.sleep(10)
    }
}

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
