/*
 * Drives the lock feature of MainActivity through the open sidebar. It covers the lock dialog with
 * two checkboxes, the PIN set-up dialog with two fields, the Enter PIN dialog for unlocking, and
 * LockDialogs.validatePin for the PIN rules. Helpers find dialog fields by walking the dialog's
 * view tree, so fields are filled in tree order rather than by id. layout() records which of nine
 * rows and headers are on screen, so the locked sidebar can be compared before and after closing,
 * reopening and relaunching.
 */
package com.qualario.Dashie.halite

import android.app.ActivityManager
import android.app.ActivityManager.LOCK_TASK_MODE_LOCKED
import android.app.ActivityManager.LOCK_TASK_MODE_NONE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.qualario.Dashie.halite.sidebar.dialogs.LockDialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: the lock row, PIN set-up, lock and unlock, the locked layout and the PIN rules, in the open sidebar. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var a: MainActivity
    private val lock get() = a.halitePrefs.lock

    @Before fun start() { a = launch(); a.tap(R.id.buttonMenu) }

    /**
     * Lists the view and all its descendants depth-first, each parent before its children.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    private fun inDialog() = latestDialog().window!!.decorView.tree()
    private fun title() = shadowOf(latestDialog()).title.toString()
    /**
     * Fills the dialog's EditTexts in tree order from pins and then presses the positive button.
     * pins needs at least as many entries as the dialog has fields.
     */
    private fun enter(vararg pins: String) {
        inDialog().filterIsInstance<EditText>().forEachIndexed { i, e -> e.setText(pins[i]) }
        latestDialog().press(BUTTON_POSITIVE)
    }
    private fun pinRow(vararg pins: String) { a.tap(R.id.settingSetPin); enter(*pins) }
    private fun tapShown(id: Int) { assertTrue(a.findViewById<View>(id).isShown); a.tap(id) }
    private fun lockNow(settings: Boolean = true, exit: Boolean = false) {
        tapShown(R.id.lockRow)
        // The first checkbox is Lock settings and the second is Lock app exit, as the first test
        // shows.
        inDialog().filterIsInstance<CheckBox>().let { it[0].isChecked = settings; it[1].isChecked = exit }
        latestDialog().press(BUTTON_POSITIVE)
    }
    private fun vis(id: Int) = a.findViewById<View>(id).visibility
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun iconRes() = shadowOf(a.findViewById<ImageView>(R.id.lockIcon).drawable).createdFromResId
    /**
     * isShown, unlike visibility, is also false when a parent is hidden, so the list reflects what
     * is actually on screen.
     */
    private fun layout() = listOf(R.id.sectionAudio, R.id.settingCameraStreamingInAudio, R.id.settingMusicPlayer, R.id.sectionHaHeader,
        R.id.sectionScreenHeader, R.id.settingAutoBrightness, R.id.sectionGeneralHeader, R.id.lockRow, R.id.buttonLockApp).map { a.findViewById<View>(it).isShown }

    @Test fun lockRowOpensSettingsAndPinRowSetsPin() {
        a.tap(R.id.lockRow)
        assertEquals("Lock Settings", title())
        assertEquals(listOf("Lock settings" to true, "Lock app exit" to false),
            inDialog().filterIsInstance<CheckBox>().map { it.text.toString() to it.isChecked })
        assertEquals("Not set", text(R.id.textPinStatus))
        // A mismatched PIN and an empty PIN each give their toast and leave both the stored PIN
        // and the status unchanged.
        for ((pins, msg) in listOf(arrayOf("12", "13") to "PINs do not match", arrayOf("", "") to "PIN cannot be empty")) {
            pinRow(*pins)
            assertEquals(msg, latestToast())
            assertEquals("", lock.pin)
            assertEquals("Not set", text(R.id.textPinStatus))
        }
        pinRow("1234", "1234")
        assertEquals("1234", lock.pin)
        assertEquals("Set", text(R.id.textPinStatus))
    }

    @Test fun pinRules() {
        val d = LockDialogs(a, a.halitePrefs)
        // An empty first PIN is reported before any mismatch, and an empty second PIN counts as a
        // mismatch. 0000 passes with no error.
        assertEquals("PIN cannot be empty", d.validatePin("", "1"))
        assertEquals("PINs do not match", d.validatePin("1", ""))
        assertEquals(null, d.validatePin("0000", "0000"))
    }

    @Test fun lockingAsksForPinThenHidesSettings() {
        // With no PIN stored, confirming the lock dialog opens Set PIN instead of locking. The
        // lock takes effect only once a PIN is entered.
        lockNow()
        assertEquals("Set PIN", title())
        assertEquals(false, lock.isLocked)
        enter("1234", "1234")
        assertEquals(true, lock.isLocked)
        assertEquals(R.drawable.ic_lock, iconRes())
        assertEquals("Unlock App", a.findViewById<Button>(R.id.buttonLockApp).text.toString())
        for (id in listOf(R.id.sectionHaHeader, R.id.sectionVoiceHeader, R.id.sectionGeneralHeader, R.id.sectionBetaHeader,
                R.id.sectionSettingsHeader, R.id.settingCameraStreamingInAudio, R.id.settingMusicPlayer, R.id.settingLayout,
                R.id.settingScreensaverTimeout, R.id.settingSleepTimer, R.id.settingMotionWake)) assertEquals(View.GONE, vis(id))
        for (id in listOf(R.id.sectionAudio, R.id.sectionScreenHeader, R.id.settingAutoBrightness, R.id.settingBrightnessManual))
            assertEquals(View.VISIBLE, vis(id))
    }

    @Test fun lockedLayoutSurvivesReopenAndRestart() {
        a.halitePrefs.connection.haUrl = "https://ha.local/"
        // A PIN stored directly lets the lock take effect without the Set PIN step.
        lock.pin = "1"
        for (dashBar in listOf(false, true)) {
            a.halitePrefs.display.dashMenuEnabled = dashBar
            lockNow()
            val locked = layout()
            // While locked, the audio section shows only when the dash bar is off.
            assertEquals(!dashBar, locked[0])
            // Closing through the backdrop and reopening must give the same visible set as before,
            // and so must a fresh launch.
            a.tap(R.id.sidebarBackdrop); idle(1000); a.tap(R.id.buttonMenu)
            assertEquals(locked, layout())
            a = launch(); a.tap(R.id.buttonMenu)
            assertEquals(locked, layout())
            // Unlocking with the stored PIN lets the next round start unlocked.
            tapShown(R.id.lockRow); enter("1")
        }
    }

    @Test fun unlockNeedsTheRightPinAndRestoresCollapsedSections() {
        pinRow("1234", "1234")
        lockNow()
        // The section is expanded while locked, to check that unlocking collapses every section
        // again.
        a.sectionManager.expandSection("audio")
        val locked = layout()
        // A wrong PIN, given through either the lock row or the Lock App button, keeps the lock
        // and the layout.
        for (id in listOf(R.id.lockRow, R.id.buttonLockApp)) {
            tapShown(id)
            assertEquals("Enter PIN" to true, title() to latestDialog().isShowing)
            enter("9999")
            assertEquals("Incorrect PIN", latestToast())
            assertEquals(true, lock.isLocked)
            assertEquals(locked, layout())
        }
        tapShown(R.id.buttonLockApp)
        enter("1234")
        assertEquals(false, lock.isLocked)
        assertEquals(R.drawable.ic_lock_open, iconRes())
        assertEquals("Lock App", a.findViewById<Button>(R.id.buttonLockApp).text.toString())
        for (id in listOf(R.id.sectionAudio, R.id.sectionHaHeader, R.id.sectionVoiceHeader, R.id.sectionScreenHeader,
                R.id.sectionGeneralHeader, R.id.sectionBetaHeader, R.id.sectionCameraHeader, R.id.sectionSettingsHeader))
            assertEquals(View.VISIBLE, vis(id))
        for (k in listOf("audio", "ha", "voice", "screen", "general", "beta", "camera"))
            assertEquals(k, true, a.sectionManager.isSectionCollapsed(k))
    }

    @Test fun lockAppExitPinsTheAppToTheScreen() {
        val tasks = a.getSystemService(ActivityManager::class.java)
        pinRow("1", "1")
        lockNow(exit = true)
        // Locking with app exit pins the task. Unlocking releases the task and clears lockToApp,
        // and locking again without exit pins nothing.
        assertEquals(true to LOCK_TASK_MODE_LOCKED, lock.lockToApp to tasks.lockTaskModeState)
        tapShown(R.id.lockRow); enter("1")
        assertEquals(false to LOCK_TASK_MODE_NONE, lock.lockToApp to tasks.lockTaskModeState)
        lockNow(exit = false)
        assertEquals(false to LOCK_TASK_MODE_NONE, lock.lockToApp to tasks.lockTaskModeState)
    }
}
