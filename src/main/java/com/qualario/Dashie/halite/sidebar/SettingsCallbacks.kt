package com.qualario.Dashie.halite.sidebar

/**
 * What the settings sidebar asks of its host activity: device state it reads and the changes it
 * hands on. Implemented by the launcher activity.
 */
interface SettingsCallbacks {
    // Brightness (0..100)
    fun canWriteBrightnessSettings(): Boolean
    fun requestBrightnessPermission(): Boolean
    fun getCurrentBrightness(): Int
    fun onManualBrightnessChanged(brightness: Int)
    fun onAutoBrightnessChanged(enabled: Boolean, min: Int, max: Int, curve: String)

    // Dark mode
    fun canWriteSecureSettings(): Boolean
    fun isSystemDarkMode(): Boolean
    fun onDarkModeChanged(isDark: Boolean)

    // Permissions
    fun hasCameraPermission(): Boolean
    fun hasMicrophonePermission(): Boolean

    // Camera streaming
    fun isRtspServerRunning(): Boolean
    fun getRtspStreamUrl(): String
    fun onRtspEnabledChanged(enabled: Boolean)
    fun onRtspResolutionChanged(resolution: String)
    fun onRtspFpsChanged(fps: Int)
    fun onRtspMotionDetectionChanged(enabled: Boolean)

    // Music player
    fun isMusicPlayerVisible(): Boolean
    fun onShowMusicPlayer()
    fun onHideMusicPlayer()
    fun onMusicPlayerEnabledChanged(enabled: Boolean)
    fun onMusicPlayerEntityChanged(entityId: String)

    // Settings rows
    fun onStartOnBootChanged(enabled: Boolean)
    fun onVoiceEnabledChanged(enabled: Boolean)
    fun onMicMutedChanged(muted: Boolean)
    fun onSampleCollectionChanged(enabled: Boolean)
    fun onDashboardTelemetryChanged(enabled: Boolean)
    fun onInteractionPriorityChanged(enabled: Boolean)
    fun onHideSidebarChanged(hide: Boolean)
    fun onHideHeaderChanged(hide: Boolean)
    fun onMotionWakeModeChanged(mode: String)
    fun onUrlChangeRequested()
    fun onRestartRequired(message: String)
}
