package com.qualario.Dashie.halite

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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: the lock row, PIN set-up, lock and unlock, the locked layout and the PIN rules. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var a: MainActivity
    private val lock get() = a.halitePrefs.lock

    @Before fun start() { a = launch() }

    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    private fun inDialog() = latestDialog().window!!.decorView.tree()
    private fun title() = shadowOf(latestDialog()).title.toString()
    private fun enter(vararg pins: String) {
        inDialog().filterIsInstance<EditText>().forEachIndexed { i, e -> e.setText(pins[i]) }
        latestDialog().press(BUTTON_POSITIVE)
    }
    private fun pinRow(vararg pins: String) { a.tap(R.id.settingSetPin); enter(*pins) }
    private fun lockNow(settings: Boolean = true, exit: Boolean = false) {
        a.tap(R.id.lockRow)
        inDialog().filterIsInstance<CheckBox>().let { it[0].isChecked = settings; it[1].isChecked = exit }
        latestDialog().press(BUTTON_POSITIVE)
    }
    private fun vis(id: Int) = a.findViewById<View>(id).visibility
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun iconRes() = shadowOf(a.findViewById<ImageView>(R.id.lockIcon).drawable).createdFromResId

    @Test fun lockRowOpensSettingsAndPinRowSetsPin() {
        a.tap(R.id.lockRow)
        assertEquals("Lock Settings", title())
        assertEquals(listOf("Lock settings" to true, "Lock app exit" to false),
            inDialog().filterIsInstance<CheckBox>().map { it.text.toString() to it.isChecked })
        assertEquals("Not set", text(R.id.textPinStatus))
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
        assertEquals("PIN cannot be empty", d.validatePin("", "1"))
        assertEquals("PINs do not match", d.validatePin("1", ""))
        assertEquals(null, d.validatePin("0000", "0000"))
    }

    @Test fun lockingAsksForPinThenHidesSettings() {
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
        a.halitePrefs.display.dashMenuEnabled = true
        a.lockUIManager.updateLockUI(false)
        assertEquals(View.GONE, vis(R.id.sectionAudio))
        assertEquals(View.GONE, vis(R.id.sectionScreenHeader))
    }

    @Test fun unlockNeedsTheRightPinAndRestoresCollapsedSections() {
        pinRow("1234", "1234")
        lockNow()
        a.sectionManager.expandSection("audio")
        a.tap(R.id.lockRow)
        assertEquals("Enter PIN", title())
        enter("9999")
        assertEquals("Incorrect PIN", latestToast())
        assertEquals(true, lock.isLocked)
        assertEquals(View.GONE, vis(R.id.sectionHaHeader))
        a.tap(R.id.unlockRowStandalone)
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

    @Test fun lockToAppFollowsLockAppExit() {
        val fired = mutableListOf<Boolean>()
        a.lockUIManager.onLockToAppChanged = { fired += it }
        pinRow("1", "1")
        lockNow(exit = true)
        assertEquals(true, lock.lockToApp)
        a.tap(R.id.lockRow); enter("1")
        assertEquals(false, lock.lockToApp)
        lockNow(exit = false)
        assertEquals(false, lock.lockToApp)
        assertEquals(listOf(true, false), fired)
    }
}
