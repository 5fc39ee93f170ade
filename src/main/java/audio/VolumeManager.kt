/*
 * Converts the music stream's volume between the device's own steps and a 0..MAX_LEVEL scale, and
 * reads or changes its mute state, all through AudioManager. Both conversions scale by
 * maxStreamVolume, which is read once at construction, and round to the nearest step.
 * startObserving registers a receiver for volume and mute broadcasts. On each music-stream
 * broadcast it reads getVolume and isMuted again and passes both to callback. stopObserving
 * unregisters only the receiver from the latest start.
 */
package audio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Music-stream volume on a 0..10 scale through AudioManager. After [startObserving], changes made
 * outside the app (hardware keys, other apps) are reported through [callback].
 */
class VolumeManager(private val activity: Activity) {

    companion object {
        private const val TAG = "VolumeManager"
        const val MAX_LEVEL = 10
        /**
         * Broadcast action and extra names are literal strings and must match exactly for the
         * IntentFilter in startObserving to fire.
         */
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        private const val STREAM_MUTE_CHANGED_ACTION = "android.media.STREAM_MUTE_CHANGED_ACTION"
        private const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
    }

    /** Receives (volume 0..10, muted) after each outside change. */
    var callback: ((Int, Boolean) -> Unit)? = null

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Floored at 1 so the divisions in getVolume and setVolume can't divide by zero if the stream
     * reports a maximum of 0.
     */
    private val maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)

    /**
     * With a stream maximum of 15, device volume 7 gives 70 / 15f = 4.67, which rounds to 5.
     */
    fun getVolume(): Int =
        Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * MAX_LEVEL / maxStreamVolume.toFloat())

    fun setVolume(level: Int) {
        // Out-of-range levels are clamped, so they set silence or full volume. Level 5 with a
        // maximum of 15 gives 75 / 10f = 7.5, which rounds to 8, and 8 reads back as 5.
        val streamVolume = Math.round(level.coerceIn(0, MAX_LEVEL) * maxStreamVolume / MAX_LEVEL.toFloat())
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0)
    }

    fun isMuted(): Boolean = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)

    /** Toggles mute; read [isMuted] afterwards for the new state. */
    fun mute() {
        val direction = if (isMuted()) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
    }

    fun unmute() {
        // Does nothing while the stream is already unmuted.
        if (isMuted()) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
    }

    /**
     * Receiver registered by the most recent startObserving call; null while not observing.
     */
    private var receiver: BroadcastReceiver? = null

    fun startObserving() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the stream-type extra counts as a music change because of
                // this default.
                val stream = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC)
                if (stream != AudioManager.STREAM_MUSIC) return
                Log.d(TAG, "Music volume changed outside the app")
                // Current values are read from AudioManager rather than from the intent. Nothing
                // is delivered while callback is null.
                callback?.invoke(getVolume(), isMuted())
            }
        }
        val filter = IntentFilter(VOLUME_CHANGED_ACTION).apply { addAction(STREAM_MUTE_CHANGED_ACTION) }
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        this.receiver = receiver
    }

    fun stopObserving() {
        // Called without a prior start, this does nothing.
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }
}
