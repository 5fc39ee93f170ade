/*
 * Holds the app's settings as properties grouped in inner classes, each bound to one key in a
 * private SharedPreferences file. Every property delegates to Pref, which chooses the typed getter
 * or putter from the runtime type of the default or the value. So each read goes to prefs and
 * nothing is cached in these objects. Writes use apply, and a read right after a write already
 * sees the new value. haOrigin, the has… flags and sleepDescription are worked out from stored
 * values on each access.
 */
package com.qualario.Dashie.halite

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, grouped as the sidebar reads them and stored in one SharedPreferences file.
 */
class HalitePreferences(context: Context) {

    /**
     * Every group shares this one SharedPreferences object, so any two instances opened on the
     * same context read and write the same keys.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("halite_prefs", Context.MODE_PRIVATE)

    /**
     * The groups are inner classes so their Pref delegates can reach prefs.
     */
    val voice = Voice()
    val connection = Connection()
    val lock = Lock()
    val display = Display()
    val sleep = Sleep()
    val performance = Performance()
    val screensaver = Screensaver()
    val camera = Camera()
    val account = Account()

    inner class Voice {
        var voiceEnabled by Pref("voice_enabled", false)
        var micMuted by Pref("mic_muted", false)
        var sampleCollectionEnabled by Pref("sample_collection_enabled", false)
        var voicePipelineMode by Pref("voice_pipeline_mode", "ha")
        var voicePipelineDisplayName by Pref("voice_pipeline_display_name", "Assist")
        var wakeWordModel by Pref("wake_word_model", "ok_nabu")
        var voiceDeviceId by Pref("voice_device_id", "")
        var voiceLicenseStatus by Pref("voice_license_status", VoiceLicenseManager.STATUS_NONE)
        var voiceLicenseEmail by Pref("voice_license_email", "")
        // Because the default is 0L, these are Long properties stored with getLong and putLong.
        var voiceLicenseLastCheck by Pref("voice_license_last_check", 0L)
        var voiceLicenseDerived by Pref("voice_license_derived", false)
        var voiceTrialStart by Pref("voice_trial_start", 0L)
        var voiceTrialExpiry by Pref("voice_trial_expiry", 0L)
    }

    inner class Connection {
        var haUrl by Pref("ha_url", "")
        var haAccessToken by Pref("ha_access_token", "")
        var hideSidebar by Pref("hide_sidebar", false)
        var hideTabs by Pref("hide_tabs", false)
        var apiEnabled by Pref("api_enabled", false)
        /**
         * An Int default, so the port is stored with putInt.
         */
        var apiPort by Pref("api_port", 2323)
        var apiPassword by Pref("api_password", "")
        var addonUrl by Pref("addon_url", "")
        var isAddonEnabled by Pref("addon_enabled", false)
        var maApiToken by Pref("ma_api_token", "")
        var musicPlayerEnabled by Pref("music_player_enabled", false)
        var musicSpeakerOnly by Pref("music_speaker_only", false)
        var musicPlayerEntityId by Pref("music_player_entity_id", "")

        /** scheme://host[:port] of [haUrl]; null when no URL is set. */
        val haOrigin: String?
            get() {
                // Trimmed so spaces typed around the URL don't stop the scheme and host from
                // parsing.
                val uri = Uri.parse(haUrl.trim())
                // A URL without a scheme, such as a bare host name, yields null.
                val scheme = uri.scheme ?: return null
                val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
                return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
            }
        val hasAddonUrl: Boolean get() = addonUrl.isNotEmpty()
        val hasMaApiToken: Boolean get() = maApiToken.isNotEmpty()
        /**
         * Trimmed on each read; the stored value keeps any spaces.
         */
        val effectiveMusicPlayerEntityId: String get() = musicPlayerEntityId.trim()
    }

    inner class Lock {
        var isLocked by Pref("is_locked", false)
        var lockSettings by Pref("lock_settings", false)
        var lockAppExit by Pref("lock_app_exit", false)
        var lockToApp by Pref("lock_to_app", false)
        var pin by Pref("lock_pin", "")
    }

    inner class Display {
        var dashMenuEnabled by Pref("dash_menu_enabled", false)
        var dashMenuPinned by Pref("dash_menu_pinned", false)
        var autoBrightnessEnabled by Pref("auto_brightness_enabled", false)
        var autoBrightnessMin by Pref("auto_brightness_min", 10)
        var autoBrightnessMax by Pref("auto_brightness_max", 100)
        var autoBrightnessCurve by Pref("auto_brightness_curve", "linear")
    }

    inner class Sleep {
        var startOnBoot by Pref("start_on_boot", false)
        var sleepEnabled by Pref("sleep_enabled", false)
        /**
         * Stored as plain text and shown as is by sleepDescription; nothing in this class parses
         * them.
         */
        var sleepStart by Pref("sleep_start", "22:00")
        var sleepEnd by Pref("sleep_end", "07:00")
    }

    inner class Performance {
        var dashboardTelemetryEnabled by Pref("dashboard_telemetry_enabled", false)
        var interactionPriorityEnabled by Pref("interaction_priority_enabled", false)
    }

    inner class Screensaver {
        /** Minutes of inactivity before the screensaver starts; 0 is off. */
        var screensaverTimeout by Pref("screensaver_timeout", 0)
        var screensaverMode by Pref("screensaver_mode", "clock")
        var motionWakeMode by Pref("motion_wake_mode", "off")
    }

    inner class Camera {
        var rtspEnabled by Pref("rtsp_enabled", false)
        var rtspResolution by Pref("rtsp_resolution", "720p")
        var rtspFps by Pref("rtsp_fps", 15)
        var rtspMotionDetection by Pref("rtsp_motion_detection", false)
    }

    inner class Account {
        var isLinked by Pref("account_linked", false)
    }

    /** Sleep schedule for the sidebar row, e.g. "22:00 – 07:00", or "Off". */
    val sleepDescription: String
        get() = if (sleep.sleepEnabled) "${sleep.sleepStart} – ${sleep.sleepEnd}" else "Off"

    /**
     * Delegate for one key. Any default that isn't Boolean, Int or Long is read as a String, so
     * each property's type follows from its default.
     */
    private inner class Pref<T>(private val key: String, private val default: T) : ReadWriteProperty<Any, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T = when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            else -> prefs.getString(key, default as String)
        } as T

        /**
         * The putter is chosen from the runtime type of the value, which for these delegates is
         * the type of the default.
         */
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                else -> editor.putString(key, value as String)
            }
            // apply returns at once and writes to disk later. The in-memory value is updated
            // first, so a following getValue sees it.
            editor.apply()
        }
    }
}
