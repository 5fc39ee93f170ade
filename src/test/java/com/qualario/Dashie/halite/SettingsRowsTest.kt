/*
 * Taps settings rows in a launched MainActivity and checks the stored preference, the row's label
 * or switch, and any side effect. Side effects include toasts, dialogs and JavaScript evaluated in
 * the WebView. Dialog fields are found by walking the dialog's view tree and filtering by type, so
 * they are addressed by their order. save() fills a dialog and presses its positive button; pick()
 * clicks a list item. Some tests relaunch the activity, or set preferences directly and then open
 * the sidebar, to check that rows reload from stored values.
 */
package com.qualario.Dashie.halite

import android.Manifest.permission.CAMERA
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.qualario.Dashie.halite.sidebar.SidebarFormatters.formatApiStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Sidebar settings rows (jobs 7–10, 15–18) tapped in the running MainActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsRowsTest {
    private lateinit var a: MainActivity
    private val p get() = a.halitePrefs

    @Before fun start() { a = launch() }

    private fun on(id: Int) = a.findViewById<Switch>(id).isChecked
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun vis(vararg ids: Int) = ids.map { a.findViewById<View>(it).visibility }
    /**
     * Returns the last script evaluated in the WebView, or null if there was none. Tests match
     * fragments of it.
     */
    private fun js() = shadowOf(a.webView).lastEvaluatedJavascript
    private fun pick(row: Int, item: Int) { a.tap(row); shadowOf(latestDialog()).clickOnItem(item); idle() }
    private fun save(row: Int, fill: AlertDialog.() -> Unit) { a.tap(row); latestDialog().run { fill(); press(BUTTON_POSITIVE) } }
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.run { (0 until childCount).flatMap { getChildAt(it).all() } } ?: listOf())
    /**
     * The reified type lets find<T>() filter the dialog's descendants by class.
     */
    private inline fun <reified T> AlertDialog.find() = window!!.decorView.all().filterIsInstance<T>()

    /** Job 7: switch rows flip, persist into a new activity, and show their reload hints. */
    @Test fun switchRows() {
        val rows = listOf(
            Triple(R.id.settingStartOnBoot, R.id.switchStartOnBoot, null),
            Triple(R.id.settingHideSidebar, R.id.switchHideSidebar, "Reload page to apply sidebar visibility change."),
            Triple(R.id.settingHideHeader, R.id.switchHideHeader, "Reload page to apply header visibility change."),
            Triple(R.id.settingInteractionPriority, R.id.switchInteractionPriority, "Interaction priority enabled - reload page to apply"))
        // Toasts are reset for each row, so the start-on-boot row, which has no hint, reads null
        // rather than the previous row's toast.
        for ((row, sw, toast) in rows) { ShadowToast.reset(); a.tap(row); assertTrue(on(sw)); assertEquals(toast, latestToast()) }
        a = launch()
        // A fresh activity shows all four switches on, read from the preferences.
        rows.forEach { assertTrue(on(it.second)) }
        ShadowToast.reset(); a.tap(R.id.settingInteractionPriority)
        // Turning interaction priority off clears both the switch and the preference, and shows no
        // toast.
        assertFalse(on(R.id.switchInteractionPriority) || p.performance.interactionPriorityEnabled)
        assertNull(latestToast())
    }

    /** Job 7: sample collection and telemetry turn on only after consent; turning off asks nothing. */
    @Test fun consentRows() {
        for ((row, sw, stored) in listOf(
            Triple(R.id.settingSampleCollection, R.id.switchSampleCollection, { p.voice.sampleCollectionEnabled }),
            Triple(R.id.settingDashboardTelemetry, R.id.switchDashboardTelemetry, { p.performance.dashboardTelemetryEnabled }))) {
            // Declining consent leaves both switch and preference off. The next tap shows the
            // dialog again, and nothing turns on until the dialog is accepted.
            a.tap(row); latestDialog().press(BUTTON_NEGATIVE)
            assertFalse(on(sw) || stored())
            a.tap(row); val d = latestDialog()
            assertTrue(d.isShowing); assertFalse(on(sw) || stored())
            d.press(BUTTON_POSITIVE); assertTrue(on(sw) && stored())
            // Turning the row off goes straight through. The latest dialog is still the accepted
            // one, so no new dialog was shown.
            a.tap(row); assertFalse(on(sw) || stored()); assertSame(d, latestDialog())
        }
    }

    /** Job 8: the layout picker saves the dash bar, tells the page and moves the sidebar; no change sends nothing. */
    @Test fun layoutPicker() {
        a.tap(R.id.settingLayout)
        latestDialog().run {
            val grid = findViewById<Switch>(R.id.switchGridMode)
            // Grid mode starts off, and it is disabled while the dash bar is off.
            assertFalse(findViewById<Switch>(R.id.switchDashBar).isChecked || grid.isChecked || grid.isEnabled)
            findViewById<View>(R.id.buttonSave).performClick(); idle()
        }
        // Saving the layout unchanged evaluates no script at all.
        assertNull(js())
        a.tap(R.id.settingLayout)
        latestDialog().run { findViewById<Switch>(R.id.switchDashBar).isChecked = true; findViewById<View>(R.id.buttonSave).performClick(); idle() }
        assertTrue(p.display.dashMenuEnabled)
        assertTrue(js()!!.contains("dashieSetSidebarConfig({enabled:true,pinned:false})"))
        // With the dash bar on, the sidebar panel is offset from the left edge.
        assertTrue(a.sidebarAnimation.panelLeftOffsetPx > 0)
        assertEquals("Single Panel + Dash bar", text(R.id.textLayoutValue))
        // The auto brightness row hides with the dash bar and comes back when the bar is turned off.
        a.tap(R.id.buttonMenu); assertEquals(listOf(GONE), vis(R.id.settingAutoBrightness))
        a.tap(R.id.settingLayout)
        latestDialog().run { findViewById<Switch>(R.id.switchDashBar).isChecked = false; findViewById<View>(R.id.buttonSave).performClick(); idle() }
        a.tap(R.id.buttonMenu); assertEquals(listOf(VISIBLE), vis(R.id.settingAutoBrightness))
    }

    /** Job 9: rows opening the web app's settings close the sidebar and send their script. */
    @Test fun webPageRows() {
        for ((row, frag) in listOf(R.id.sectionSettingsHeader to "Settings.show()", R.id.settingScreensaverTimeout to "'display-screensaver'",
                R.id.settingSleepTimer to "'display-sleep'", R.id.settingAllVoiceSettings to "openSettingsToPage('voice')")) {
            // Each row is tapped with the sidebar open, and it must close the sidebar before its
            // script is checked.
            a.tap(R.id.buttonMenu); idle(1000); assertEquals(listOf(VISIBLE), vis(R.id.sidebarOverlay))
            a.tap(row); idle(1000)
            assertEquals(listOf(GONE), vis(R.id.sidebarOverlay)); assertTrue(js()!!.contains(frag))
        }
    }

    /** Job 10: motion wake picker stores the mode; camera modes warn until the camera is allowed. */
    @Test fun motionWake() {
        // Items 1, 2 and 0 store camera, face and off. Both camera modes warn while CAMERA is not
        // granted.
        for ((i, label, warn) in listOf(Triple(1, "Camera Motion", VISIBLE), Triple(2, "Face Detection", VISIBLE), Triple(0, "Off", GONE))) {
            pick(R.id.settingMotionWake, i)
            assertEquals(listOf("off", "camera", "face")[i], p.screensaver.motionWakeMode)
            assertEquals(label, text(R.id.textMotionWakeMode)); assertEquals(listOf(warn), vis(R.id.iconMotionWakeWarning))
        }
        shadowOf(a.application).grantPermissions(CAMERA)
        // With CAMERA granted, face detection shows no warning.
        pick(R.id.settingMotionWake, 2); assertEquals(listOf(GONE), vis(R.id.iconMotionWakeWarning))
    }

    /** Job 15: the pipeline row needs the addon; its dialog stores AI routing or a named HA pipeline. */
    @Test fun voicePipeline() {
        a.tap(R.id.settingVoicePipeline)
        // Without the addon, the row only toasts and opens no dialog.
        assertEquals("Voice & AI settings require Dashie addon", latestToast()); assertNull(ShadowAlertDialog.getLatestAlertDialog())
        p.connection.isAddonEnabled = true
        save(R.id.settingVoicePipeline) { find<RadioButton>()[0].isChecked = true }
        assertEquals("ai", p.voice.voicePipelineMode); assertEquals("AI Routing", text(R.id.textVoicePipelineValue))
        // The HA pipeline takes its name from the first EditText, and the row shows it as "HA /
        // name".
        save(R.id.settingVoicePipeline) { find<RadioButton>()[1].isChecked = true; find<EditText>()[0].setText("Kitchen") }
        assertEquals("ha", p.voice.voicePipelineMode); assertEquals("HA / Kitchen", text(R.id.textVoicePipelineValue))
    }

    /** Job 16: the wake word picker stores the model and the row names it. */
    @Test fun wakeWordModel() {
        pick(R.id.settingWakeWordModel, 1)
        assertEquals("hey_jarvis", p.voice.wakeWordModel); assertEquals("Hey Jarvis", text(R.id.textWakeWordModelValue))
    }

    /** Job 17: change URL stores, shows and loads it and shows the HA section; API settings store valid values only. */
    @Test fun urlAndApi() {
        val url = "http://homeassistant.local:8123/lovelace/kitchen/"
        assertEquals(listOf(GONE), vis(R.id.sectionHaHeader))
        save(R.id.settingChangeUrl) { find<EditText>()[0].setText(" $url ") }
        // The stored and loaded URL is trimmed. The shown text drops the scheme and, being over 30
        // characters, keeps the first 29, "homeassistant.local:8123/love", plus an ellipsis.
        assertEquals(url, p.connection.haUrl); assertEquals("homeassistant.local:8123/love…", text(R.id.textCurrentUrl))
        assertEquals(url, shadowOf(a.webView).lastLoadedUrl); assertEquals(listOf(VISIBLE), vis(R.id.sectionHaHeader))
        save(R.id.settingApiSettings) { find<CheckBox>()[0].isChecked = true; find<EditText>().let { it[0].setText("8080"); it[1].setText("pw") } }
        assertTrue(p.connection.apiEnabled); assertEquals("pw", p.connection.apiPassword)
        assertEquals("Port 8080 · password set", text(R.id.textApiStatus))
        // The port "80a" is rejected, so 8080 stays stored.
        save(R.id.settingApiSettings) { find<EditText>()[0].setText("80a") }
        assertEquals(8080, p.connection.apiPort)
    }

    /** Job 18: opening the sidebar refreshes every row from outside changes; quick-settings visibility follows URL, link and dash bar. */
    @Test fun refreshAndVisibility() {
        // Every value is set behind the rows' back. Opening the sidebar must then refresh each row
        // from these values.
        p.sleep.startOnBoot = true; p.voice.sampleCollectionEnabled = true; p.performance.dashboardTelemetryEnabled = true
        p.performance.interactionPriorityEnabled = true; p.connection.hideSidebar = true; p.connection.hideTabs = true
        p.screensaver.screensaverTimeout = 5; p.connection.apiEnabled = true; p.connection.apiPort = 9000
        p.screensaver.motionWakeMode = "face"; p.sleep.sleepEnabled = true; p.voice.voicePipelineMode = "ai"
        p.voice.wakeWordModel = "alexa"; p.display.dashMenuEnabled = true; p.connection.haUrl = "https://ha.local/"
        p.connection.musicPlayerEnabled = true; p.connection.musicPlayerEntityId = "media_player.den"
        val w = a.settingsWiring
        a.tap(R.id.buttonMenu)
        listOf(R.id.switchStartOnBoot, R.id.switchSampleCollection, R.id.switchDashboardTelemetry, R.id.switchInteractionPriority,
            R.id.switchHideSidebar, R.id.switchHideHeader).forEach { assertTrue(on(it)) }
        // Only sleepEnabled was set, so the 22:00 – 07:00 range comes from the default sleep
        // hours.
        assertEquals(listOf("Clock after 5 min", "Port 9000 · no password", "Face Detection", "22:00 – 07:00", "AI Routing", "Alexa", "Single Panel + Dash bar", "ha.local", "Enabled"),
            listOf(R.id.textScreensaverTimeout, R.id.textApiStatus, R.id.textMotionWakeMode, R.id.textSleepTimerValue, R.id.textVoicePipelineValue,
                R.id.textWakeWordModelValue, R.id.textLayoutValue, R.id.textCurrentUrl, R.id.textMusicPlayerStatus).map(::text))
        // With the dash bar on, the volume and auto-brightness rows hide, while the audio section
        // stays visible.
        assertEquals(listOf(VISIBLE, VISIBLE, VISIBLE, VISIBLE, GONE, GONE),
            vis(R.id.iconMotionWakeWarning, R.id.sectionHaHeader, R.id.settingVoicePipeline, R.id.sectionAudio, R.id.settingVolume, R.id.settingAutoBrightness))
        // A linked account hides the HA section and its divider but keeps the music row.
        p.account.isLinked = true; w.applyQuickSettingsVisibility()
        assertEquals(listOf(GONE, GONE, VISIBLE), vis(R.id.sectionHaHeader, R.id.dividerAfterHa, R.id.settingMusicPlayer))
        // Without a URL, the audio section and the pipeline and music rows all hide.
        p.connection.haUrl = ""; w.applyQuickSettingsVisibility()
        assertEquals(listOf(GONE, GONE, GONE), vis(R.id.sectionAudio, R.id.settingVoicePipeline, R.id.settingMusicPlayer))
        // Turning the dash bar off brings back the audio section and the volume row, even without
        // a URL.
        p.display.dashMenuEnabled = false; w.applyQuickSettingsVisibility()
        assertEquals(listOf(VISIBLE, VISIBLE), vis(R.id.sectionAudio, R.id.settingVolume))
    }

    /** Status-text rules at their edges: API off, empty and 30/31-character URLs, screensaver off, unknown motion mode. */
    @Test fun statusTexts() {
        val h = SidebarSettingsHelper(a, p, a.voiceLicenseUI, a.audioController)
        val s = "a".repeat(30)
        assertEquals("Disabled", formatApiStatus(false, 1, "pw"))
        assertEquals(listOf("Not set", s, "a".repeat(29) + "…"), listOf("", "http://$s/", "http://${s}b").map(h::shortenUrl))
        // A timeout of -1 reads Off, whatever the mode.
        assertEquals("Off", h.formatScreensaverDisplay(-1, "clock"))
        // An unknown motion mode passes through unchanged.
        assertEquals("dim", h.formatMotionWakeMode("dim"))
    }
}
