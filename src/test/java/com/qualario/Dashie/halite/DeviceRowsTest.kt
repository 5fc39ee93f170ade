/*
 * Drives the device rows of the sidebar in a launched MainActivity: start on boot, brightness,
 * dark/light mode, camera streaming and the music player. Permissions, app-ops and sensors are set
 * through Robolectric shadows. Dialog-based rows are filled through helpers that reach fields by
 * child index in the dialog's custom view, so they depend on each dialog's child order. Results
 * are read from the stored preferences, the row texts and visibilities, the window brightness, the
 * camera server's fields, toasts and started activities.
 */
package com.qualario.Dashie.halite

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_SECURE_SETTINGS
import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Jobs 7 (start on boot), 11–14: brightness, dark/light, camera streaming and music player rows as tapped in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeviceRowsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity

    /**
     * The guard is needed because a is assigned only when a test launches an activity. Stopping
     * the camera server here keeps a server started by one test from running into the next.
     */
    @After fun stopCamera() { if (::a.isInitialized) a.cameraServer.stop() }

    private fun start() = launch().also { a = it }
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun vis(id: Int) = v<View>(id).visibility
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * This is the custom view of the latest dialog. range() and music() reach its children by
     * position, not by id.
     */
    private fun content() = shadowOf(latestDialog()).view as ViewGroup
    /**
     * Opens a picker row and clicks list item i directly on the dialog's ListView, with a null
     * view.
     */
    private fun pick(row: Int, i: Int) { a.tap(row); latestDialog().listView.performItemClick(null, i, i.toLong()); idle() }
    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid in the shadow AppOpsManager. MODE_ERRORED
     * denies the op and MODE_ALLOWED grants it.
     */
    private fun writeSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)
    /**
     * Fills the auto-brightness range dialog by position. Child 1 is the minimum SeekBar and child
     * 3 the maximum. Child 4 is a group of radio buttons, where curve picks the button; index 1 is
     * stored as "logarithmic".
     */
    private fun range(min: Int, max: Int, curve: Int) {
        a.tap(R.id.buttonAutoBrightnessSettingsInline)
        content().run { (getChildAt(1) as SeekBar).progress = min; (getChildAt(3) as SeekBar).progress = max; ((getChildAt(4) as ViewGroup).getChildAt(curve) as RadioButton).isChecked = true }
        latestDialog().press(BUTTON_POSITIVE)
    }
    /**
     * Sets the brightness slider from code, taps − or +, and returns the slider's new value. The
     * window brightness is set by the button, not by the progress set from code.
     */
    private fun step(from: Int, id: Int): Int { v<SeekBar>(R.id.seekBarBrightness).progress = from; a.tap(id); return v<SeekBar>(R.id.seekBarBrightness).progress }
    /**
     * Fills the music dialog by child index: 0 is enabled, 1 is speaker only and 3 is the entity
     * id. It saves the dialog and returns the status text that the row then shows.
     */
    private fun music(on: Boolean, speaker: Boolean, entity: String): String {
        a.tap(R.id.settingMusicPlayer)
        content().run { (getChildAt(0) as CheckBox).isChecked = on; (getChildAt(1) as CheckBox).isChecked = speaker; (getChildAt(3) as EditText).setText(entity) }
        latestDialog().press(BUTTON_POSITIVE)
        return text(R.id.textMusicPlayerStatus)
    }
    /**
     * Denies camera and microphone first, then grants only the given permissions, so every call
     * starts from the same state. It then refreshes all rows and returns the visibility of the
     * warning icon.
     */
    private fun warning(vararg granted: String): Int {
        shadowOf(app).denyPermissions(CAMERA, RECORD_AUDIO); shadowOf(app).grantPermissions(*granted)
        a.settingsWiring.refreshAllSettings()
        return vis(R.id.iconCameraStreamingWarning)
    }

    /** Job 7: the boot receiver starts the dashboard only while the Start on Boot row is on. */
    @Test fun startOnBoot() {
        start()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        // With the row still off, the boot broadcast starts nothing, and nextStartedActivity is
        // null.
        assertNull(shadowOf(app).nextStartedActivity)
        a.tap(R.id.settingStartOnBoot)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** Job 11 without WRITE_SETTINGS: hint shown, auto row opens the permission dialog; granted meanwhile, the rows follow on resume. */
    @Test fun brightnessWithoutPermission() {
        // The app-op is denied before the activity is built, so the first refresh of the rows
        // already sees no permission.
        writeSettings(AppOpsManager.MODE_ERRORED)
        // The activity is built through a controller rather than launch(), so the test can pause
        // and resume it.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = c.get()
        assertEquals(View.VISIBLE, vis(R.id.textEnableBrightnessControl))
        a.tap(R.id.settingAutoBrightness)
        assertEquals("Brightness Control", shadowOf(latestDialog()).title)
        assertFalse(a.halitePrefs.display.autoBrightnessEnabled)
        latestDialog().press(BUTTON_POSITIVE)
        // In this environment the positive button ends in the failure toast, not in a settings
        // screen.
        assertEquals("Brightness settings not available on this device", latestToast())
        c.pause()
        writeSettings(AppOpsManager.MODE_ALLOWED)
        // The grant happens while the activity is paused. Only the refresh on resume can then show
        // the switch and hide the hint.
        c.resume()
        assertEquals(View.VISIBLE to View.GONE, vis(R.id.switchAutoBrightness) to vis(R.id.textEnableBrightnessControl))
    }

    /** Job 11 with permission: auto toggle, range dialog, −/+ and slider drag set the window brightness. */
    @Test fun brightness() {
        start()
        assertEquals(View.GONE, vis(R.id.textEnableBrightnessControl))
        a.tap(R.id.settingAutoBrightness)
        assertTrue(v<Switch>(R.id.switchAutoBrightness).isChecked && a.halitePrefs.display.autoBrightnessEnabled)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(vis(R.id.settingBrightnessManual), vis(R.id.brightnessAutoSettingsRow)))
        range(20, 80, 1)
        a.halitePrefs.display.run { assertEquals(listOf(20, 80, "logarithmic"), listOf(autoBrightnessMin, autoBrightnessMax, autoBrightnessCurve)) }
        a.tap(R.id.settingAutoBrightness)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(vis(R.id.settingBrightnessManual), vis(R.id.brightnessAutoSettingsRow)))
        // Worked example: 47 snaps to 50, then − gives 40, which the window receives as brightness
        // 0.4. With + instead, 50 becomes 60.
        assertEquals(40, step(47, R.id.buttonBrightnessMinus))
        assertEquals(0.4f, a.window.attributes.screenBrightness)
        assertEquals(60, step(47, R.id.buttonBrightnessPlus))
        assertEquals("60%" to 0.6f, text(R.id.textBrightnessValue) to a.window.attributes.screenBrightness)
        val bar = v<SeekBar>(R.id.seekBarBrightness)
        // Setting progress from code reaches the listener with fromUser false, and the window
        // brightness stays at 0.6. Only the call below, with fromUser true, applies 73%.
        bar.progress = 73
        assertEquals(0.6f, a.window.attributes.screenBrightness)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 73, true)
        assertEquals("73%" to 0.73f, text(R.id.textBrightnessValue) to a.window.attributes.screenBrightness)
    }

    /** Job 11: with auto on, light readings set the window brightness within the range along the curve; auto off stops it. */
    @Test fun autoBrightnessFollowsLightSensor() {
        start()
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        // The light sensor is registered in the shadow SensorManager. lux() sends one reading to
        // every registered listener and returns the window brightness that follows.
        val sensors = shadowOf(a.getSystemService(SensorManager::class.java)).apply { addSensor(light) }
        fun lux(v: Float): Float {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(v)).build())
            return a.window.attributes.screenBrightness
        }
        a.tap(R.id.settingAutoBrightness)
        range(20, 60, 0)
        // With the range set to 20–60, a reading of 0 lux gives 0.2 and 20 000 lux gives 0.6,
        // which are the two ends of the range.
        assertEquals(listOf(0.2f, 0.6f), listOf(lux(0f), lux(20_000f)))
        val linear = lux(100f)
        range(20, 60, 1)
        val logarithmic = lux(100f)
        // At 100 lux both curves fall strictly inside the range and give different values.
        assertTrue(listOf(linear, logarithmic).all { it > 0.2f && it < 0.6f } && linear != logarithmic)
        a.tap(R.id.settingAutoBrightness)
        // Once auto brightness is off, a 0 lux reading leaves the last logarithmic value in place.
        assertEquals(logarithmic, lux(0f))
    }

    /** Brightness −/+ snap to the nearest ten (half up) before stepping, and clamp at 0 and 100. */
    @Test fun brightnessSnap() {
        start()
        // Worked numbers for −: 44 snaps to 40 and steps to 30; 45 snaps up to 50 and steps to 40;
        // 3 snaps to 0 and clamps at 0. Worked numbers for +: 44 goes to 40 and then 50; 45 goes
        // to 50 and then 60; 97 goes to 100 and clamps at 100.
        assertEquals(listOf(30, 40, 0, 0), listOf(44, 45, 3, 0).map { step(it, R.id.buttonBrightnessMinus) })
        assertEquals(listOf(50, 60, 100, 100), listOf(44, 45, 97, 100).map { step(it, R.id.buttonBrightnessPlus) })
    }

    /** Job 12: permission dialog without WRITE_SECURE_SETTINGS; with it the mode flips and the sidebar recolours. */
    @Test fun darkLight() {
        start()
        a.tap(R.id.buttonDarkLightToggle)
        assertEquals("Dark Mode Permission", shadowOf(latestDialog()).title)
        // Without WRITE_SECURE_SETTINGS, the first tap only shows the permission dialog, and the
        // mode stays Light.
        assertEquals("Light", text(R.id.textDarkLightMode))
        shadowOf(app).grantPermissions(WRITE_SECURE_SETTINGS)
        val label = v<TextView>(R.id.textBrightnessAutoLabel)
        a.tap(R.id.buttonDarkLightToggle)
        // Switching to Dark writes 2 to the secure ui_night_mode setting and turns the brightness
        // label white. The next tap switches back to Light and the other label colour.
        assertEquals(Triple("Dark", 0xFFFFFFFF.toInt(), 2), Triple(text(R.id.textDarkLightMode), label.currentTextColor, Settings.Secure.getInt(a.contentResolver, "ui_night_mode")))
        a.tap(R.id.buttonDarkLightToggle)
        assertEquals("Light" to 0xFF212121.toInt(), text(R.id.textDarkLightMode) to label.currentTextColor)
    }

    /** Job 13: streaming switch shows Connecting…, then the URL; off hides it; a server that never runs fails. */
    @Test fun cameraStreaming() {
        start()
        a.tap(R.id.settingRtspEnabled)
        // Right after the tap, the URL row shows a placeholder. The warning shows because neither
        // camera nor microphone has been granted in this test.
        assertEquals("Connecting..." to View.VISIBLE, text(R.id.textRtspUrl) to vis(R.id.rtspUrlContainer))
        assertEquals(View.VISIBLE, vis(R.id.iconCameraStreamingWarning))
        idle(1000)
        // Once the server runs, the URL names the loopback address, any port, and the default 720p
        // at 15 fps.
        assertTrue(text(R.id.textRtspUrl).matches(Regex("rtsp://127\\.0\\.0\\.1:\\d+/camera\\?resolution=720p&fps=15")))
        a.tap(R.id.settingRtspEnabled)
        assertFalse(a.halitePrefs.camera.rtspEnabled || a.cameraServer.isRunning)
        assertEquals(View.GONE, vis(R.id.rtspUrlContainer))
        a.tap(R.id.settingRtspEnabled)
        // The server is stopped behind the switch's back, so the row keeps waiting. After
        // idle(14_000) it still reads Connecting..., and after a further idle(1000) it gives up.
        a.cameraServer.stop()
        idle(14_000)
        assertEquals("Connecting...", text(R.id.textRtspUrl))
        idle(1000)
        assertEquals("Failed to start", text(R.id.textRtspUrl))
    }

    /** Job 13: resolution and fps pickers, motion detection, and the permission warning. */
    @Test fun cameraOptions() {
        start()
        // Items 2 and 3 of the two pickers map to 1080p and 30 fps, as the assertions below show.
        pick(R.id.settingRtspResolution, 2)
        pick(R.id.settingRtspFps, 3)
        a.tap(R.id.settingRtspMotionDetection)
        assertEquals(listOf("1080P", "30 fps"), listOf(text(R.id.textRtspResolution), text(R.id.textRtspFps)))
        a.halitePrefs.camera.run { assertEquals(listOf("1080p", 30, true), listOf(rtspResolution, rtspFps, rtspMotionDetection)) }
        // The choices reach the camera server's own fields as well as the preferences.
        a.cameraServer.run { assertEquals(listOf("1080p", 30, true), listOf(resolution, fps, motionDetection)) }
        assertTrue(v<Switch>(R.id.switchRtspMotionDetection).isChecked)
        a.tap(R.id.settingRtspEnabled)
        assertEquals(View.VISIBLE, vis(R.id.iconCameraStreamingWarning))
        // Granting both camera and microphone hides the warning while streaming stays on.
        assertEquals(View.GONE, warning(CAMERA, RECORD_AUDIO))
    }

    /** The camera warning shows while streaming lacks the camera or the microphone, never while streaming is off. */
    @Test fun cameraWarningRules() {
        start()
        assertEquals(View.GONE, warning())
        a.halitePrefs.camera.rtspEnabled = true
        // In order, the calls grant nothing, camera only, microphone only, and both. Only the last
        // call hides the warning.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(warning(), warning(CAMERA), warning(RECORD_AUDIO), warning(CAMERA, RECORD_AUDIO)))
    }

    /** Job 14: the dialog stores the settings; the toggle shows/hides the player, tinted, or toasts without MA or local player. */
    @Test fun musicPlayer() {
        start()
        // The entity id is saved trimmed, as the stored value below shows.
        assertEquals("Enabled", music(true, false, " media_player.den "))
        a.halitePrefs.connection.run { assertEquals(listOf(true, false, "media_player.den"), listOf(musicPlayerEnabled, musicSpeakerOnly, musicPlayerEntityId)) }
        val toggle = v<ImageView>(R.id.buttonMusicPlayerToggle)
        a.tap(R.id.buttonMusicPlayerToggle)
        assertEquals("Music player unavailable" to View.GONE, latestToast() to vis(R.id.musicPlayerView))
        // Any non-empty MA token is enough for the next tap to show the player.
        a.halitePrefs.connection.maApiToken = "t"
        a.tap(R.id.buttonMusicPlayerToggle)
        assertEquals(View.VISIBLE, vis(R.id.musicPlayerView))
        // While the player is shown, the toggle is tinted with SRC_ATOP in one colour resource.
        // When the player is hidden, the tint goes back to icon_tint.
        assertEquals(PorterDuffColorFilter(a.getColor(R.color.dashie_orange), PorterDuff.Mode.SRC_ATOP), toggle.colorFilter)
        a.tap(R.id.buttonMusicPlayerToggle)
        assertEquals(View.GONE, vis(R.id.musicPlayerView))
        assertEquals(PorterDuffColorFilter(a.getColor(R.color.icon_tint), PorterDuff.Mode.SRC_ATOP), toggle.colorFilter)
    }

    /** Music status precedence Disabled > Speaker only > Not configured > Enabled; the toggle follows the entity. */
    @Test fun musicStatusRules() {
        start()
        assertEquals(listOf("Disabled", "Speaker only", "Not configured"),
            listOf(music(false, true, "media_player.den"), music(true, true, ""), music(true, false, "  ")))
        // The toggle stays hidden after a not-configured entity and appears once a real entity is
        // saved.
        assertEquals(View.GONE, vis(R.id.buttonMusicPlayerToggle))
        assertEquals("Enabled", music(true, false, "media_player.den"))
        assertEquals(View.VISIBLE, vis(R.id.buttonMusicPlayerToggle))
    }
}
