package com.qualario.Dashie.halite

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.qualario.Dashie.halite.VoiceLicenseManager.LicenseStatus.Status
import com.qualario.Dashie.halite.license.LicenseServerClient
import com.qualario.Dashie.halite.preferences.SubscriptionPreferences
import com.qualario.Dashie.halite.voice.VoiceToggleHandler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.LicenseServerStandIn

/** Runs the refusing licence-server stand-in around each test. */
abstract class LicensingStandInCase {
    val server = LicenseServerStandIn()
    /**
     * Milliseconds in a day and in a minute, used to build trial timestamps.
     */
    val day = 86_400_000L
    val min = 60_000L
    fun now() = System.currentTimeMillis()
    fun asked(path: String) = "POST /$path" in server.requests

    @Before fun startServer() {
        server.start()
        System.setProperty(LicenseServerClient.URL_PROPERTY, server.url)
    }

    @After fun stopServer() {
        server.stop()
        System.clearProperty(LicenseServerClient.URL_PROPERTY)
    }
}

/** Voice licensing jobs 19–27 as a user runs them in MainActivity against the refusing server. */
@RunWith(RobolectricTestRunner::class)
class VoiceLicensingJobsTest : LicensingStandInCase() {
    private lateinit var a: MainActivity
    /**
     * Getters, so they always read through the current a.
     */
    private val voice get() = a.halitePrefs.voice
    private val switch get() = a.findViewById<Switch>(R.id.switchVoiceCommands)

    @Before fun start() { a = launch() }

    /**
     * Writes only the start and the stored status; the expiry keeps whatever value it already had.
     */
    private fun trial(start: Long, status: String = "trial") {
        voice.voiceTrialStart = start
        voice.voiceLicenseStatus = status
    }

    /**
     * Polls until the newest dialog is showing and contains the view, since dialogs appear only
     * after background server calls complete.
     */
    private fun dialogWith(id: Int): AlertDialog {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.run { isShowing && findViewById<View>(id) != null } == true }
        return latestDialog()
    }

    private fun AlertDialog.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun expiredNoticeShown() =
        assertEquals(View.VISIBLE, dialogWith(R.id.trialExpiredNotice).findViewById<View>(R.id.trialExpiredNotice).visibility)

    /**
     * Taps the voice setting, takes the secondary button of the first dialog, then waits for the
     * purchase dialog, recognised by its QR image.
     */
    private fun purchaseDialog(): AlertDialog {
        a.tap(R.id.settingVoiceCommands)
        dialogWith(R.id.buttonSecondary).click(R.id.buttonSecondary)
        return dialogWith(R.id.imageQrCode)
    }

    /** Job 19/20: no licence → both recoveries refused → activation dialog → Start Free Trial → local trial, voice on. */
    @Test fun voiceSwitchWithNoLicenceStartsLocalTrial() {
        // With no licence, both recover calls happen before the activation dialog shows. Its
        // primary button starts a trial, and because the server refuses, the trial falls back to a
        // local one that still turns voice on.
        a.tap(R.id.settingVoiceCommands)
        val d = dialogWith(R.id.buttonPrimary)
        assertTrue(asked("license/recover") && asked("trial/recover"))
        d.click(R.id.buttonPrimary)
        waitUntil { switch.isChecked }
        assertTrue(asked("trial/start") && voice.voiceEnabled)
        assertEquals("Trial: 30 days remaining", a.findViewById<TextView>(R.id.textVoiceLicenseStatus).text.toString())
    }

    /** Job 19: an expired trial is re-checked on the server, then the purchase dialog shows the expired notice. */
    @Test fun voiceSwitchWithExpiredTrialShowsExpiredPurchaseDialog() {
        // A trial 31 days old is expired locally, but the tap still tries trial/start on the
        // server before showing the expired notice.
        trial(now() - 31 * day)
        a.tap(R.id.settingVoiceCommands)
        expiredNoticeShown()
        assertTrue(asked("trial/start"))
        assertFalse(switch.isChecked || voice.voiceEnabled)
    }

    /** Job 19: a subscription turns voice on with no trial and no server call; a second tap turns it off. */
    @Test fun subscriptionEnablesVoiceWithoutTrial() {
        SubscriptionPreferences(a).hasActiveAccess = true
        a.tap(R.id.settingVoiceCommands)
        assertTrue(switch.isChecked && voice.voiceEnabled)
        assertEquals(0L, voice.voiceTrialStart)
        assertTrue(server.requests.isEmpty())
        a.tap(R.id.settingVoiceCommands)
        assertFalse(switch.isChecked || voice.voiceEnabled)
    }

    /** Jobs 20–22: Activate → purchase dialog (QR, device id) → manual key: 6-character rule, server refusal shown. */
    @Test fun activateLeadsToPurchaseDialogAndRefusedKeyEntry() {
        val p = purchaseDialog()
        assertNotNull((p.findViewById<ImageView>(R.id.imageQrCode).drawable as BitmapDrawable).bitmap)
        assertEquals(a.voiceLicenseManager.getShortStableId(), p.text(R.id.textDeviceId))
        p.click(R.id.buttonOpenBrowser)
        assertEquals(a.voiceLicenseManager.getPurchaseUrl(), shadowOf(a).nextStartedActivity.dataString)
        p.click(R.id.textEnterKeyManually)
        val k = dialogWith(R.id.inputLicenseKey)
        val input = k.findViewById<EditText>(R.id.inputLicenseKey)
        val button = k.findViewById<Button>(R.id.buttonActivate)
        // Five characters are rejected inside the dialog, with no validate request sent.
        input.setText("ABC12")
        k.click(R.id.buttonActivate)
        assertEquals("Please enter a 6-character license key", k.text(R.id.textStatus))
        assertFalse(asked("license/validate"))
        input.setText("ABC123")
        // Clicked directly rather than through click(), so the disabled state during the server
        // call can be seen before waiting.
        button.performClick()
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        assertTrue(asked("license/validate"))
        assertEquals("License server refused the request", k.text(R.id.textStatus))
        assertEquals("Activate", button.text.toString())
        assertFalse(switch.isChecked)
    }

    /** Job 21: Reload App → no purchase, three refused trial starts → local trial, button restored. */
    @Test fun reloadAppFallsBackToLocalTrial() {
        val b = purchaseDialog().findViewById<Button>(R.id.buttonReloadApp)
        b.performClick()
        assertFalse(b.isEnabled)
        // Both the toast and the re-enabled button are awaited, since they arrive after the
        // background calls.
        waitUntil { latestToast() == "✓ Trial started!" && b.isEnabled }
        assertEquals("↻ Reload App", b.text.toString())
        assertTrue(asked("purchase/status"))
        // Exactly three trial/start attempts are made before falling back to a local trial.
        assertEquals(3, server.requests.count { it == "POST /trial/start" })
        assertEquals(Status.TRIAL_ACTIVE, a.voiceLicenseManager.getLicenseStatus().status)
    }

    /** Job 24: device id shown; only a 3-second press opens the debug dialog; Clear Trial Data and Clear License reset to NONE. */
    @Test fun deviceIdLongPressOpensDebugDialogThatClearsTrial() {
        trial(now())
        a.tap(R.id.buttonMenu)
        val id = a.findViewById<TextView>(R.id.textSystemDeviceId)
        assertEquals(a.voiceLicenseManager.getShortStableId(), id.text.toString())
        // Builds a raw touch event at (0, 0) and sends it to the device id view.
        fun touch(action: Int) = id.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        // Held for 1 s and then released, followed by 3 s idle: no dialog appears, so releasing
        // early cancels the long press.
        touch(MotionEvent.ACTION_DOWN); idle(1000); touch(MotionEvent.ACTION_UP); idle(3000)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Held for a full 3 s, the press opens the debug dialog without any release.
        touch(MotionEvent.ACTION_DOWN); idle(3000)
        val d = latestDialog()
        assertEquals("License Debug Info", d.text(R.id.dialogTitle))
        // The neutral button leads to a confirmation whose positive button clears the trial data.
        d.click(R.id.buttonNeutral)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Status.NONE, a.voiceLicenseManager.getLicenseStatus().status)
        assertEquals(0L, voice.voiceTrialStart)
        // Fakes a freshly checked active licence so that Clear License has something to reset.
        voice.voiceLicenseStatus = "active"
        voice.voiceLicenseLastCheck = now()
        latestDialog().click(R.id.buttonPositive)
        latestDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Status.NONE, a.voiceLicenseManager.getLicenseStatus().status)
    }

    /** Job 23: status line on opening the sidebar: expired disables voice, active trial offers purchase, none hides it. */
    @Test fun statusLineFollowsLicenceState() {
        val buy = a.findViewById<View>(R.id.textPurchaseNow)
        // Turns voice on, sets the trial state, then opens the sidebar and lets it settle, so the
        // status line is re-read on each open.
        fun open(start: Long, status: String) {
            voice.voiceEnabled = true
            trial(start, status)
            a.tap(R.id.buttonMenu)
            idle(1000)
        }
        open(now() - 31 * day, "trial")
        assertFalse(switch.isChecked || voice.voiceEnabled)
        open(now(), "trial")
        // An active trial shows its status in the secondary text colour, with the purchase link
        // visible.
        assertEquals(a.getColor(R.color.text_secondary), a.findViewById<TextView>(R.id.textVoiceLicenseStatus).currentTextColor)
        assertEquals(View.VISIBLE, buy.visibility)
        open(0, "none")
        assertEquals(View.GONE, buy.visibility)
    }

    /** Job 25 (and 20, schema flow): active trial allows at once; expired and none go to the server, then their dialogs. */
    @Test fun checkLicenseForEnableBranches() {
        // Counts the onAllowed calls: the active trial allows at once, the expired one never does,
        // and the none case allows only after its trial starts.
        var allowed = 0
        val ui = a.voiceLicenseUI
        trial(now())
        ui.checkLicenseForEnable { allowed++ }
        assertEquals(1, allowed)
        assertEquals("Trial: 30 days remaining", latestToast())
        trial(now() - 31 * day)
        ui.checkLicenseForEnable { allowed++ }
        expiredNoticeShown()
        assertTrue(asked("trial/start"))
        trial(0, "none")
        ui.checkLicenseForEnable { allowed++ }
        dialogWith(R.id.buttonPrimary).click(R.id.buttonPrimary)
        assertTrue(asked("license/recover") && asked("trial/recover"))
        // The second allow can only come from the none branch once its local trial has been
        // created.
        waitUntil { allowed == 2 }
        assertEquals(Status.TRIAL_ACTIVE, a.voiceLicenseManager.getLicenseStatus().status)
    }

    /** Job 26: handleToggle with the activity as its callbacks: an active trial on at once, off, expired and none after the server. */
    @Test fun voiceToggleHandlerBranches() {
        // Called with false, the handler turns voice on; called with true, it turns it off, as the
        // state lists show.
        val h = VoiceToggleHandler(a.voiceLicenseManager, a.halitePrefs)
        // The switch, the stored flag, the shown licence container and the enabled pipeline
        // setting must all follow the toggle together.
        fun state() = listOf(switch.isChecked, voice.voiceEnabled, a.findViewById<View>(R.id.voiceLicenseContainer).isShown,
            a.findViewById<View>(R.id.settingVoicePipeline).isEnabled)
        // The sidebar is opened and the voice section expanded so that isShown can be true.
        a.tap(R.id.buttonMenu)
        a.sectionManager.expandSection("voice")
        trial(now())
        h.handleToggle(false, a)
        assertEquals(listOf(true, true, true, true), state())
        h.handleToggle(true, a)
        assertEquals(listOf(false, false, false, false), state())
        trial(now() - 31 * day)
        h.handleToggle(false, a)
        expiredNoticeShown()
        trial(0, "none")
        h.handleToggle(false, a)
        dialogWith(R.id.buttonPrimary).click(R.id.buttonPrimary)
        assertTrue(asked("license/recover") && asked("trial/recover"))
        waitUntil { switch.isChecked }
        assertEquals(Status.TRIAL_ACTIVE, a.voiceLicenseManager.getLicenseStatus().status)
    }

    /** Job 27: an offline trial is pending sync; an enabling toggle asks the server, which refuses, so it stays pending. */
    @Test fun offlineTrialStaysPendingWhenSyncIsRefused() {
        val m = a.voiceLicenseManager
        // The first start creates a local trial; the second returns false because a trial already
        // exists.
        assertTrue(m.startTrial())
        assertFalse(m.startTrial())
        assertEquals("Trial: 30 days remaining", m.getStatusMessage())
        assertTrue(m.isOfflineTrialPendingSync())
        // The local trial turns voice on at once, and the sync is tried in the background, which
        // the wait on trial/start shows.
        VoiceToggleHandler(m, a.halitePrefs).handleToggle(false, a)
        assertTrue(switch.isChecked)
        waitUntil { asked("trial/start") }
        // A direct sync is also refused, so the trial stays pending.
        assertEquals("refused", runBlocking { m.syncOfflineTrialToServer() }.error)
        assertTrue(m.isOfflineTrialPendingSync())
    }
}
