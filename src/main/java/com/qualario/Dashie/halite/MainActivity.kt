/*
 * Shows the dashboard as a WebView that loads the stored haUrl, with a settings sidebar over it.
 * onCreate builds the sidebar's parts in an order set by their constructor arguments, ending with
 * SettingsWiring and a SidebarSettingsHelper. The activity then acts as their SettingsCallbacks
 * and VoiceToggleHandler.Callbacks, turning setting changes into window brightness, system
 * settings, camera-server values and music-player visibility. The light listener and
 * brightnessBeforeSleep both act on the window brightness. While the screen sleeps, sensor
 * readings are ignored and touches only wake it.
 */
package com.qualario.Dashie.halite

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import com.qualario.Dashie.halite.diagnostics.PersistentLog
import com.qualario.Dashie.halite.sidebar.SectionManager
import com.qualario.Dashie.halite.sidebar.SettingsCallbacks
import com.qualario.Dashie.halite.sidebar.SettingsWiring
import com.qualario.Dashie.halite.sidebar.VoiceLicenseUI
import com.qualario.Dashie.halite.sidebar.dialogs.DialogHelper
import com.qualario.Dashie.halite.sidebar.dialogs.LockDialogs
import com.qualario.Dashie.halite.voice.VoiceToggleHandler
import stubs.CameraStreamServer
import kotlin.math.ln

/**
 * The launcher: the dashboard page in a WebView with the settings sidebar over it. Creates and
 * joins the sidebar's parts and does on the device what the settings ask.
 */
class MainActivity : Activity(), SettingsCallbacks, VoiceToggleHandler.Callbacks {

    companion object {
        private const val TAG = "MainActivity"
        // Width of the dashboard page's dash bar; the sidebar opens beside it when it is on.
        private const val DASH_BAR_WIDTH_DP = 64
        /**
         * Key of the secure setting written by onDarkModeChanged.
         */
        private const val SECURE_UI_NIGHT_MODE = "ui_night_mode"
        // Light (lux) at and above which auto brightness reaches its maximum.
        private const val FULL_LIGHT_LUX = 1000f
    }

    /**
     * These lateinit fields are assigned in onCreate; reading one before that throws.
     */
    internal lateinit var halitePrefs: HalitePreferences
    internal lateinit var voiceLicenseManager: VoiceLicenseManager
    internal lateinit var voiceLicenseUI: VoiceLicenseUI
    internal lateinit var sectionManager: SectionManager
    internal lateinit var sidebarAnimation: SidebarAnimationController
    internal lateinit var audioController: SidebarAudioController
    internal lateinit var lockUIManager: SidebarLockUIManager
    internal lateinit var settingsWiring: SettingsWiring
    internal lateinit var webView: WebView
    /**
     * Built together with the activity, so it exists before onCreate. Here it is started only
     * through onRtspEnabledChanged(true).
     */
    internal val cameraServer = CameraStreamServer()
    private lateinit var musicPlayerView: View
    // Window brightness before Sleep darkened the screen; null while awake.
    private var brightnessBeforeSleep: Float? = null

    // Auto brightness: each light reading sets the window brightness within the stored range,
    // along the stored curve.
    private val lightListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Readings are ignored while the screen sleeps, so ambient light can't turn it back
            // on.
            if (brightnessBeforeSleep != null) return
            val display = halitePrefs.display
            // Readings above FULL_LIGHT_LUX count as full light.
            val lux = event.values[0].coerceIn(0f, FULL_LIGHT_LUX)
            // Gives a level from 0 to 1. Linear is lux / 1000. Logarithmic is ln(1 + lux) /
            // ln(1001), which rises faster in dim light: 100 lux gives 0.1 linear but about 0.67
            // logarithmic.
            val level = if (display.autoBrightnessCurve == "logarithmic") ln(1 + lux) / ln(1 + FULL_LIGHT_LUX) else lux / FULL_LIGHT_LUX
            // Maps the level into the stored min..max percent range; min 10, max 100 and level 0.5
            // give 55.
            val percent = display.autoBrightnessMin + (display.autoBrightnessMax - display.autoBrightnessMin) * level
            // Window brightness runs from 0 to 1, hence the division by 100. The change takes
            // effect only when attributes is assigned back.
            window.attributes = window.attributes.apply { screenBrightness = percent / 100f }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be in place before any findViewById below.
        setContentView(R.layout.activity_main)
        PersistentLog.init(this)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        webView.webViewClient = WebViewClient()
        musicPlayerView = findViewById(R.id.musicPlayerView)

        halitePrefs = HalitePreferences(this)
        // Created before the UI objects that take it as an argument.
        voiceLicenseManager = VoiceLicenseManager(this, halitePrefs)
        voiceLicenseUI = VoiceLicenseUI(this, halitePrefs, voiceLicenseManager)
        sectionManager = SectionManager(this)
        sidebarAnimation = SidebarAnimationController(this)
        sidebarAnimation.bindViews(
            findViewById(R.id.sidebarOverlay),
            findViewById(R.id.sidebarPanel),
            findViewById(R.id.sidebarBackdrop),
            findViewById(R.id.sidebarPinnedFill)
        )
        // Sets fields on sidebarAnimation, so it has to run after bindViews.
        applyDashMenuPrefs()
        audioController = SidebarAudioController(this, halitePrefs)
        audioController.initialize()
        audioController.setup()

        // collapseAllSections is passed as a function reference, so the lock UI can collapse the
        // sidebar sections without holding the SectionManager.
        lockUIManager = SidebarLockUIManager(
            this, halitePrefs, LockDialogs(this, halitePrefs), sectionManager::collapseAllSections
        )
        // Turning lock-to-app on or off pins or unpins the activity through the platform's lock
        // task mode.
        lockUIManager.onLockToAppChanged = { if (it) startLockTask() else stopLockTask() }
        lockUIManager.setup()

        val helper = SidebarSettingsHelper(this, halitePrefs, voiceLicenseUI, audioController)
        // The WebView is passed as a lambda, so SettingsWiring reads the field each time instead
        // of keeping a copy.
        settingsWiring = SettingsWiring(this, { webView }, halitePrefs, helper)
        settingsWiring.close = ::closeSidebar
        settingsWiring.onDashMenuOffsetChanged = { applyDashMenuPrefs() }
        settingsWiring.setupAllSettings(this)
        sectionManager.setupCollapsibleSections()
        // With RTSP stored as on, the camera server starts at launch with the stored resolution,
        // fps and motion detection.
        if (halitePrefs.camera.rtspEnabled) onRtspEnabledChanged(true)

        findViewById<View>(R.id.buttonMenu).setOnClickListener { openSidebar() }
        findViewById<View>(R.id.sidebarBackdrop).setOnClickListener { closeSidebar() }
        findViewById<View>(R.id.buttonReloadPage).setOnClickListener { closeSidebar(); webView.reload() }
        findViewById<View>(R.id.buttonSleep).setOnClickListener {
            closeSidebar()
            // Keeps the current value, which may be negative for "no override", so the waking
            // touch can restore it exactly. A non-null value also mutes the light listener and
            // sends touches to the wake path.
            brightnessBeforeSleep = window.attributes.screenBrightness
            window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF }
        }
        findViewById<View>(R.id.buttonExitApp).setOnClickListener {
            // Exit is refused while lockToApp is on.
            if (halitePrefs.lock.lockToApp) Toast.makeText(this, "App exit is locked", Toast.LENGTH_SHORT).show() else finish()
        }
        // The camera-streaming rows jump to the camera section.
        findViewById<View>(R.id.settingCameraStreaming).setOnClickListener { sectionManager.expandSection("camera") }

        loadDashboard()
        Log.i(TAG, "Dashboard started")
    }

    override fun onResume() {
        super.onResume()
        // Back from the system settings screen the brightness permission may have changed.
        settingsWiring.refreshBrightnessPermissionUI(canWriteBrightnessSettings(), getCurrentBrightness())
        // Registers or drops the light listener according to the stored setting. onPause always
        // drops it, so the sensor is read only while the activity is resumed.
        followLightSensor(halitePrefs.display.autoBrightnessEnabled)
        // Lock task is started again on every resume while lockToApp is set.
        if (halitePrefs.lock.lockToApp) startLockTask()
    }

    override fun onPause() {
        // Unregistered before super, so no reading arrives while paused.
        followLightSensor(false)
        super.onPause()
    }

    override fun onDestroy() {
        audioController.release()
        super.onDestroy()
    }

    /** While the screen sleeps, the next touch wakes it and goes no further. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While awake, events pass through normally.
        val before = brightnessBeforeSleep ?: return super.dispatchTouchEvent(ev)
        // The touch-down restores the saved brightness at once.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) window.attributes = window.attributes.apply { screenBrightness = before }
        // The flag clears only when the gesture ends. Returning true consumes every event until
        // then, so none of the waking gesture reaches the WebView.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) brightnessBeforeSleep = null
        return true
    }

    private fun loadDashboard() {
        // With an empty URL the WebView is left as it is.
        val url = halitePrefs.connection.haUrl
        if (url.isNotEmpty()) webView.loadUrl(url)
    }

    /** The sidebar sits beside the dash bar when the bar is on; a pinned bar gets the fill. */
    private fun applyDashMenuPrefs() {
        val dashBar = halitePrefs.display.dashMenuEnabled
        sidebarAnimation.isDashMenuPinned = dashBar && halitePrefs.display.dashMenuPinned
        // The bar's width in pixels: 64 dp at density 2.0 is 128 px. The offset is 0 when the bar
        // is off.
        sidebarAnimation.panelLeftOffsetPx =
            if (dashBar) Math.round(DASH_BAR_WIDTH_DP * resources.displayMetrics.density) else 0
    }

    private fun openSidebar() {
        // Settings may have changed outside the sidebar (the dashboard page, another device).
        settingsWiring.refreshAllSettings()
        // The refresh shows rows by the settings alone; locked settings keep the locked layout.
        if (halitePrefs.lock.lockSettings) lockUIManager.updateLockUI(false)
        sidebarAnimation.animateOpen()
    }

    private fun closeSidebar() {
        sidebarAnimation.animateClose()
    }

    private fun followLightSensor(on: Boolean) {
        val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        // Unregistering first means repeated calls can't register the listener twice.
        sensors.unregisterListener(lightListener)
        // On a device without a light sensor nothing is registered, so auto brightness has no
        // effect there.
        val light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return
        if (on) sensors.registerListener(lightListener, light, SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun isGranted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // ==================== SettingsCallbacks ====================

    override fun canWriteBrightnessSettings(): Boolean = Settings.System.canWrite(this)

    /**
     * Returns false when no activity can show the write-settings screen. True only means the
     * screen opened, not that permission was granted.
     */
    override fun requestBrightnessPermission(): Boolean {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
        if (intent.resolveActivity(packageManager) == null) return false
        startActivity(intent)
        return true
    }

    override fun getCurrentBrightness(): Int {
        val windowBrightness = window.attributes.screenBrightness
        // A window override between 0 and 1 takes precedence: 0.42 gives 42. A negative value
        // means no override, and the system setting is used instead.
        if (windowBrightness >= 0f) return Math.round(windowBrightness * 100)
        // System brightness runs from 0 to 255, with 128 used when the setting is missing; 128
        // maps to round(50.2) = 50.
        val system = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        return Math.round(system * 100 / 255f)
    }

    override fun onManualBrightnessChanged(brightness: Int) {
        // The window always follows the slider; the system value is written only with permission.
        // 50 becomes round(127.5) = 128.
        window.attributes = window.attributes.apply { screenBrightness = brightness / 100f }
        if (canWriteBrightnessSettings()) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, Math.round(brightness * 255 / 100f))
        }
    }

    override fun onAutoBrightnessChanged(enabled: Boolean, min: Int, max: Int, curve: String) {
        // Without permission the system brightness mode stays as it is, but the window override
        // and the light listener still change.
        if (canWriteBrightnessSettings()) {
            Settings.System.putInt(
                contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                if (enabled) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
        }
        // With auto on, the window stops overriding the system brightness.
        if (enabled) {
            // Clearing the override shows the system brightness until the light listener's next
            // reading sets the window again.
            window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        }
        // min, max and curve are only logged here; the listener reads them from preferences on
        // each reading.
        followLightSensor(enabled)
        Log.i(TAG, "🔆 Auto brightness=$enabled range=$min-$max curve=$curve")
    }

    override fun canWriteSecureSettings(): Boolean = isGranted(Manifest.permission.WRITE_SECURE_SETTINGS)

    override fun isSystemDarkMode(): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @Suppress("DEPRECATION")
    override fun onDarkModeChanged(isDark: Boolean) {
        // The system night-mode setting (2 = yes, 1 = no), then this activity's resources follow
        // it in place so the sidebar can be recoloured without a restart.
        Settings.Secure.putInt(contentResolver, SECURE_UI_NIGHT_MODE, if (isDark) 2 else 1)
        val config = Configuration(resources.configuration)
        // Clears only the night-mode bits and then sets YES or NO; all other uiMode bits are kept.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (isDark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
        resources.updateConfiguration(config, resources.displayMetrics)
        sidebarAnimation.refreshTheme()
    }

    override fun hasCameraPermission(): Boolean = isGranted(Manifest.permission.CAMERA)

    override fun hasMicrophonePermission(): Boolean = isGranted(Manifest.permission.RECORD_AUDIO)

    override fun isRtspServerRunning(): Boolean = cameraServer.isRunning

    override fun getRtspStreamUrl(): String = cameraServer.url

    override fun onRtspEnabledChanged(enabled: Boolean) {
        // Resolution, fps and motion detection are copied from preferences before start, so the
        // server starts with the stored values.
        if (enabled) {
            cameraServer.resolution = halitePrefs.camera.rtspResolution
            cameraServer.fps = halitePrefs.camera.rtspFps
            cameraServer.motionDetection = halitePrefs.camera.rtspMotionDetection
            cameraServer.start()
        } else {
            cameraServer.stop()
        }
    }

    override fun onRtspResolutionChanged(resolution: String) {
        cameraServer.resolution = resolution
    }

    override fun onRtspFpsChanged(fps: Int) {
        cameraServer.fps = fps
    }

    override fun onRtspMotionDetectionChanged(enabled: Boolean) {
        cameraServer.motionDetection = enabled
    }

    override fun isMusicPlayerVisible(): Boolean = musicPlayerView.visibility == View.VISIBLE

    override fun onShowMusicPlayer() {
        musicPlayerView.visibility = View.VISIBLE
    }

    override fun onHideMusicPlayer() {
        musicPlayerView.visibility = View.GONE
    }

    override fun onMusicPlayerEnabledChanged(enabled: Boolean) {
        // Enabling doesn't show the view; that is left to onShowMusicPlayer.
        if (!enabled) onHideMusicPlayer()
    }

    override fun onMusicPlayerEntityChanged(entityId: String) {
        Log.i(TAG, "🎵 Music player entity = $entityId")
    }

    override fun onStartOnBootChanged(enabled: Boolean) {
        // BootReceiver reads the stored preference when the device boots.
        Log.i(TAG, "🔧 Start on boot = $enabled")
    }

    override fun onVoiceEnabledChanged(enabled: Boolean) {
        Log.i(TAG, "🎤 Voice commands enabled = $enabled")
    }

    /**
     * Sets the platform's microphone mute through AudioManager, which covers the whole device, not
     * just this app.
     */
    override fun onMicMutedChanged(muted: Boolean) {
        (getSystemService(AUDIO_SERVICE) as AudioManager).isMicrophoneMute = muted
    }

    // The dashboard page reads these settings when it loads.
    override fun onSampleCollectionChanged(enabled: Boolean) {
        Log.i(TAG, "🎤 Sample collection = $enabled")
    }

    override fun onDashboardTelemetryChanged(enabled: Boolean) {
        Log.i(TAG, "📊 Dashboard telemetry = $enabled")
    }

    override fun onInteractionPriorityChanged(enabled: Boolean) {
        Log.i(TAG, "⚡ Interaction priority = $enabled")
    }

    override fun onHideSidebarChanged(hide: Boolean) {
        Log.i(TAG, "🔧 Hide sidebar = $hide")
    }

    override fun onHideHeaderChanged(hide: Boolean) {
        Log.i(TAG, "🔧 Hide header = $hide")
    }

    override fun onMotionWakeModeChanged(mode: String) {
        // Camera-based wake modes ask for camera permission when it isn't granted. The mode itself
        // isn't stored here.
        if ((mode == "camera" || mode == "face") && !hasCameraPermission()) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    override fun onUrlChangeRequested() {
        val input = EditText(this).apply {
            setText(halitePrefs.connection.haUrl)
            hint = "http://homeassistant.local:8123"
        }
        DialogHelper.show(AlertDialog.Builder(this)
            .setTitle("Dashboard URL")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                halitePrefs.connection.haUrl = input.text.toString().trim()
                // After the trimmed URL is stored, the rows are refreshed and the page is loaded
                // again; an empty entry keeps the page that is showing.
                settingsWiring.refreshAllSettings()
                loadDashboard()
            }
            .setNegativeButton("Cancel", null))
    }

    override fun onRestartRequired(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // ==================== VoiceToggleHandler.Callbacks ====================

    override fun onVoiceEnabled() = voiceLicenseUI.enableVoiceAfterCheck(findViewById(R.id.switchVoiceCommands)) {}

    override fun onVoiceDisabled() = voiceLicenseUI.disableVoice(findViewById(R.id.switchVoiceCommands))

    /**
     * Restart runs only on the positive button; Later just closes the dialog.
     */
    override fun showRestartPrompt(message: String) {
        DialogHelper.show(AlertDialog.Builder(this)
            .setTitle("Restart Required")
            .setMessage(message)
            .setPositiveButton("Restart") { _, _ -> voiceLicenseUI.restartApp() }
            .setNegativeButton("Later", null))
    }

    override fun showTrialExpiredDialog() = voiceLicenseUI.showTrialExpiredDialog()

    override fun showActivationDialog() = voiceLicenseUI.showVoiceActivationDialog(findViewById(R.id.switchVoiceCommands)) {}
}
