/*
 * Checks the sidebar's Reload, Sleep and Exit App buttons in a MainActivity run under Robolectric.
 * Each test starts from an activity with an HA URL already stored and the sidebar opened by the
 * menu button. It then presses one button through press(), which first asserts that the button is
 * on screen. Results are read from the overlay's visibility, the WebView shadow's reload count and
 * last URL, the window brightness and the activity's finishing flag.
 */
package com.qualario.Dashie.halite

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 29: the sidebar's Reload, Sleep and Exit App buttons, tapped in the open sidebar. */
@RunWith(RobolectricTestRunner::class)
class ActionButtonsTest {
    private lateinit var a: MainActivity
    private val overlay get() = a.findViewById<View>(R.id.sidebarOverlay).visibility

    @Before fun start() {
        // The URL is written through a first activity's preferences, and a second activity is then
        // launched, which starts with that URL already stored.
        launch().halitePrefs.connection.haUrl = "https://ha.local/"
        a = launch()
        a.tap(R.id.buttonMenu); idle(1000)
    }

    private fun press(id: Int) {
        assertTrue(a.findViewById<View>(id).isShown)
        a.tap(id); idle(1000)
    }

    /** A tap on the menu button, through the window as a finger gives it. */
    private fun touchMenu() {
        // The touch lands 5 px inside the button's top-left corner, in window coordinates. DOWN
        // and then UP go through the decor view, so window-level touch handling sees them before
        // the button does.
        val at = IntArray(2).also { a.findViewById<View>(R.id.buttonMenu).getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + 5f, at[1] + 5f, 0))
            idle(1000)
        }
    }

    @Test fun reloadClosesSidebarAndReloadsDashboard() {
        press(R.id.buttonReloadPage)
        assertEquals(View.GONE, overlay)
        assertEquals(1 to "https://ha.local/", shadowOf(a.webView).run { reloadInvocations to lastLoadedUrl })
    }

    @Test fun sleepDarkensUntilATouchThatGoesNoFurther() {
        press(R.id.buttonSleep)
        assertEquals(View.GONE to 0f, overlay to a.window.attributes.screenBrightness)
        // The first touch after sleep only restores the default brightness and leaves the overlay
        // shut. Only the second touch reaches the menu button and opens the sidebar.
        touchMenu()
        assertEquals(View.GONE to BRIGHTNESS_OVERRIDE_NONE, overlay to a.window.attributes.screenBrightness)
        touchMenu()
        assertEquals(View.VISIBLE, overlay)
    }

    @Test fun exitFinishesUnlessAppExitIsLocked() {
        // With lockToApp set, the exit press must not finish the activity. The flag is cleared
        // before the second press.
        a.halitePrefs.lock.lockToApp = true
        press(R.id.buttonExitApp)
        assertFalse(a.isFinishing)
        a.halitePrefs.lock.lockToApp = false
        press(R.id.buttonExitApp)
        assertTrue(a.isFinishing)
    }
}
