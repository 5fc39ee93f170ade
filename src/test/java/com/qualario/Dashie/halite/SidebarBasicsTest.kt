/*
 * Robolectric tests that drive a launched MainActivity through its sidebar and check what a user
 * sees after each step. Each test first stores the activity in a, either through start() or
 * through a kept controller, and every view helper reads through it. Clicks go through the shared
 * tap helper, and idle then runs the main looper long enough for slide and section animations to
 * finish before any assertion. Volume is read back from the system AudioManager's music stream and
 * converted to the 0–10 scale the slider shows, so each check compares the UI against the real
 * stream state.
 */
package com.qualario.Dashie.halite

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1–5: sidebar open/close (sliding from the first open), theme refresh, sections, volume and microphone. */
@RunWith(RobolectricTestRunner::class)
class SidebarBasicsTest {
    /**
     * Must be assigned before any helper below runs, because each of them reads views or services
     * through it; the volume test reassigns it after recreate so later checks hit the new
     * activity.
     */
    private lateinit var a: MainActivity
    /**
     * A getter rather than a stored value, so after recreate it asks the current activity for the
     * audio service.
     */
    private val am get() = a.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val seek get() = a.findViewById<SeekBar>(R.id.seekBarVolume)

    private fun start() = launch().also { a = it }
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun icon(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId
    /**
     * Rounds the stream index onto the slider's 0–10 scale; for a stream maximum of 15, an index
     * of 8 gives round(80 / 15) = round(5.33) = 5.
     */
    private fun level() = Math.round(am.getStreamVolume(STREAM_MUSIC) * 10f / am.getStreamMaxVolume(STREAM_MUSIC))
    /**
     * Inverse of level(): for a maximum of 15, level 5 gives round(7.5) = 8, and level() turns 8
     * back into 5, so the two helpers round-trip.
     */
    private fun setSystem(level: Int) = am.setStreamVolume(STREAM_MUSIC, Math.round(level * am.getStreamMaxVolume(STREAM_MUSIC) / 10f), 0)
    /**
     * Setting progress from code does not count as a user change, so the registered listener is
     * called with fromUser = true to stand in for a real drag.
     */
    private fun drag(p: Int) { seek.progress = p; shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, p, true) }
    /**
     * One displayed state must agree in four places: slider position, level label, the stream's
     * system mute flag and the mute button icon.
     */
    private fun shows(level: Int, muted: Boolean) {
        assertEquals(level, seek.progress)
        assertEquals("$level", v<TextView>(R.id.textVolumeLevel).text.toString())
        assertEquals(muted, am.isStreamMute(STREAM_MUSIC))
        assertEquals(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up, icon(R.id.buttonMuteVolume))
    }
    /**
     * Each entry is (section key, header id, content id) paired with the chevron id; assertSection
     * reads these by position, and the key also names the section in failure messages.
     */
    private val sections = listOf(
        Triple("audio", R.id.sectionAudioHeader, R.id.sectionAudioContent) to R.id.sectionAudioChevron,
        Triple("ha", R.id.sectionHaHeader, R.id.sectionHaContent) to R.id.sectionHaChevron,
        Triple("voice", R.id.sectionVoiceHeader, R.id.sectionVoiceContent) to R.id.sectionVoiceChevron,
        Triple("screen", R.id.sectionScreenHeader, R.id.sectionScreenContent) to R.id.sectionScreenChevron,
        Triple("general", R.id.sectionGeneralHeader, R.id.sectionGeneralContent) to R.id.sectionGeneralChevron,
        Triple("beta", R.id.sectionBetaHeader, R.id.sectionBetaContent) to R.id.sectionBetaChevron,
        Triple("camera", R.id.sectionCameraHeader, R.id.sectionCameraContent) to R.id.sectionCameraChevron)
    /**
     * A collapsed section means the manager reports it collapsed, its content is GONE and its
     * chevron is rotated to -90 degrees; open means VISIBLE and 0.
     */
    private fun assertSection(s: Pair<Triple<String, Int, Int>, Int>, open: Boolean) {
        assertEquals(s.first.first, !open, a.sectionManager.isSectionCollapsed(s.first.first))
        assertEquals(s.first.first, if (open) View.VISIBLE else View.GONE, v<View>(s.first.third).visibility)
        assertEquals(s.first.first, if (open) 0f else -90f, v<View>(s.second).rotation)
    }

    @Test fun menuOpensAndBackdropClosesSidebar() {
        start()
        v<View>(R.id.buttonMenu).performClick()
        // Even the first open starts the slide with the whole panel off-screen to the left.
        v<View>(R.id.sidebarPanel).run { assertTrue(width > 0 && translationX == -width.toFloat()) }
        // One second of looper time lets the open slide finish, after which the panel must rest at
        // translationX 0.
        idle(1000)
        assertEquals(View.VISIBLE, v<View>(R.id.sidebarOverlay).visibility)
        assertEquals(1f, v<View>(R.id.sidebarBackdrop).alpha)
        assertEquals(0f, v<View>(R.id.sidebarPanel).translationX)
        assertEquals(View.GONE, v<View>(R.id.sidebarPinnedFill).visibility)
        a.tap(R.id.sidebarBackdrop); idle(1000)
        assertEquals(View.GONE, v<View>(R.id.sidebarOverlay).visibility)
        assertEquals(0f, v<View>(R.id.sidebarBackdrop).alpha)
    }

    @Test fun pinnedDashMenuSlidesFillBesideThePanel() {
        HalitePreferences(RuntimeEnvironment.getApplication()).display.apply { dashMenuEnabled = true; dashMenuPinned = true }
        start()
        // Read after launch, since the offset only applies once the pinned dash menu is enabled in
        // preferences.
        val offset = a.sidebarAnimation.panelLeftOffsetPx
        assertEquals(true, offset > 0)
        a.tap(R.id.buttonMenu); idle(1000)
        val panel = v<View>(R.id.sidebarPanel)
        val fill = v<View>(R.id.sidebarPinnedFill)
        assertEquals(offset.toFloat(), panel.translationX)
        assertEquals(View.VISIBLE, fill.visibility)
        assertEquals(0f, fill.translationX)
        // The fill starts at x 0 and spans the offset plus the panel, covering the gap to the
        // panel's left.
        assertEquals(offset + panel.layoutParams.width, fill.layoutParams.width)
        a.tap(R.id.sidebarBackdrop); idle(1000)
        assertEquals(View.GONE, fill.visibility)
        assertEquals(View.GONE, v<View>(R.id.sidebarOverlay).visibility)
        // Reopened while the close still slides: the close's end leaves the open sidebar alone.
        a.tap(R.id.buttonMenu); idle(1000); v<View>(R.id.sidebarBackdrop).performClick(); v<View>(R.id.buttonMenu).performClick(); idle(1000)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(v<View>(R.id.sidebarOverlay).visibility, fill.visibility))
        assertEquals(offset.toFloat(), panel.translationX)
    }

    @Test fun themeRefreshRecoloursSidebarBothWays() {
        start()
        // Each qualifier is paired with the expected status text colour, header background and
        // divider colour for that mode; the qualifier string serves as the assertion message.
        for ((q, c) in listOf("+night" to listOf(0xFFFFFFFF, 0xFF2C2C2E, 0xFF3A3A3C), "+notnight" to listOf(0xFF212121, 0xFFEEEEEE, 0xFFE0E0E0))) {
            RuntimeEnvironment.setQualifiers(q)
            // Recolours in place without recreating the activity, so the same views must pick up
            // the new colours.
            a.sidebarAnimation.refreshTheme()
            assertEquals(q, c.map { it.toInt() }, listOf(v<TextView>(R.id.lockStatusText).currentTextColor,
                (v<View>(R.id.sidebarHeader).background as ColorDrawable).color,
                (v<View>(R.id.dividerAfterHa).background as ColorDrawable).color))
        }
    }

    /**
     * Sections start collapsed and each header tap toggles one. Once all are opened,
     * collapseAllSections closes every one. Expanding "voice" twice leaves it open, because
     * expanding does not toggle, and the unknown key "nope" changes nothing.
     */
    @Test fun sectionsToggleCollapseAndExpand() {
        start()
        for (s in sections) {
            assertSection(s, false)
            a.tap(s.first.second); idle(1000); assertSection(s, true)
            a.tap(s.first.second); idle(1000); assertSection(s, false)
        }
        sections.forEach { a.tap(it.first.second) }
        idle(1000)
        a.sectionManager.collapseAllSections()
        sections.forEach { assertSection(it, false) }
        a.sectionManager.expandSection("voice"); idle(1000)
        a.sectionManager.expandSection("voice"); idle(1000)
        a.sectionManager.expandSection("nope"); idle(1000)
        sections.forEach { assertSection(it, it.first.first == "voice") }
    }

    @Test fun volumeSliderStepsMuteAndOutsideChange() {
        // Built through a kept controller instead of launch(), so the same activity can later be
        // recreated and destroyed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = controller.get()
        drag(6)
        assertEquals(6, level()); shows(6, false)
        a.tap(R.id.buttonVolumePlus); assertEquals(7, level()); shows(7, false)
        a.tap(R.id.buttonVolumeMinus); a.tap(R.id.buttonVolumeMinus); assertEquals(5, level()); shows(5, false)
        // While muted, the slider and label read 0.
        a.tap(R.id.buttonMuteVolume); shows(0, true)
        // The stream is forced to 0 while muted, yet unmuting still restores 5, so the level from
        // before the mute is remembered rather than read back from the stream.
        setSystem(0)
        a.tap(R.id.buttonMuteVolume); assertEquals(5, level()); shows(5, false)
        // Plus while muted first unmutes, then steps from the remembered 5 to 6.
        a.tap(R.id.buttonMuteVolume); a.tap(R.id.buttonVolumePlus); assertEquals(6, level()); shows(6, false)
        setSystem(3)
        // The volume-changed broadcast makes the sidebar re-read the stream, so an outside change
        // to 3 shows up without any tap.
        a.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")); idle()
        shows(3, false)
        // A recreated activity follows outside changes; the destroyed one no longer listens.
        a = controller.recreate().get()
        setSystem(4)
        a.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")); idle()
        shows(4, false)
        // Counts receivers on the application whose filter holds the volume action: one after
        // recreate means the old activity unregistered, and zero after destroy means the last one
        // did too.
        val volumeReceivers = { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION") } }
        assertEquals(1, volumeReceivers())
        controller.pause().stop().destroy()
        assertEquals(0, volumeReceivers())
    }

    /**
     * Edge rules: plus at 10 stays 10. Minus while muted at 1 drops to 0 and stays muted, and a
     * second minus stays at 0. Unmuting brings back 1, and a 0 level also unmutes to 1. Dragging
     * while muted unmutes at the dragged level.
     */
    @Test fun volumeRules() {
        start()
        drag(10); a.tap(R.id.buttonVolumePlus); assertEquals(10, level()); shows(10, false)
        drag(1); a.tap(R.id.buttonMuteVolume); a.tap(R.id.buttonVolumeMinus)
        assertEquals(0, level()); assertEquals(true, am.isStreamMute(STREAM_MUSIC))
        a.tap(R.id.buttonVolumeMinus); assertEquals(0, level())
        a.tap(R.id.buttonMuteVolume); assertEquals(1, level()); shows(1, false)
        drag(0); a.tap(R.id.buttonMuteVolume); a.tap(R.id.buttonMuteVolume)
        assertEquals(1, level()); shows(1, false)
        drag(4); a.tap(R.id.buttonMuteVolume); drag(2); shows(2, false)
    }

    /**
     * The first tap mutes and the second unmutes, and each time the stored preference, the system
     * microphone mute and the icon must all agree.
     */
    @Test fun micButtonFlipsMuteIconAndSystemMic() {
        start()
        for (muted in listOf(true, false)) {
            a.tap(R.id.buttonMicMute)
            assertEquals(muted, a.halitePrefs.voice.micMuted)
            assertEquals(muted, am.isMicrophoneMute)
            assertEquals(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic_on, icon(R.id.buttonMicMute))
        }
    }
}
