/*
 * Connects the sidebar's volume slider, volume −/+ buttons, volume mute button and microphone mute
 * button to a VolumeManager and to the mic-muted flag stored in HalitePreferences. initialize()
 * must run before setup() and refreshVolumeDisplay(), because the manager is null until then and
 * every volume path is skipped while it is null. Outside volume changes arrive through the
 * manager's callback and are moved to the UI thread before the slider, label and icon are redrawn.
 * Views are looked up by id on each use, and any view the layout lacks is skipped through safe
 * calls.
 */
package com.qualario.Dashie.halite

import audio.VolumeManager
import androidx.core.math.MathUtils
import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * Manages audio controls in the sidebar:
 * - Volume slider with mute
 * - Volume +/- buttons
 * - Microphone mute
 */
class SidebarAudioController(
    private val activity: Activity,
    private val halitePrefs: HalitePreferences
) {
    companion object {
        private const val TAG = "SidebarAudio"
    }

    /**
     * Set only by initialize(); until then every volume action in this class does nothing.
     */
    private var volumeManager: VolumeManager? = null

    /**
     * Callback for when microphone mute state changes
     */
    var onMicMutedChanged: ((Boolean) -> Unit)? = null

    /**
     * Callback for when volume changes
     */
    var onVolumeChanged: ((Int) -> Unit)? = null

    fun initialize() {
        volumeManager = VolumeManager(activity).apply {
            // Views are not touched here; postVolumeUpdate hands the work to the UI thread first.
            callback = { volume, isMuted ->
                postVolumeUpdate(volume, isMuted)
            }
            startObserving()
        }
        Log.i(TAG, "Audio controller initialized")
    }

    /**
     * Stops following outside volume changes; the activity calls it when it is destroyed.
     */
    fun release() {
        // Does nothing if initialize() never ran; the field keeps its manager after this call.
        volumeManager?.stopObserving()
    }

    /**
     * Setup microphone and volume controls
     */
    fun setup() {
        val seekBarVolume = activity.findViewById<SeekBar>(R.id.seekBarVolume)
        val textVolumeLevel = activity.findViewById<TextView>(R.id.textVolumeLevel)
        val buttonMuteVolume = activity.findViewById<ImageView>(R.id.buttonMuteVolume)
        val buttonVolumeMinus = activity.findViewById<ImageView>(R.id.buttonVolumeMinus)
        val buttonVolumePlus = activity.findViewById<ImageView>(R.id.buttonVolumePlus)
        val buttonMicMute = activity.findViewById<ImageView>(R.id.buttonMicMute)

        // Initialize volume display
        volumeManager?.let { vm ->
            val volume = vm.getVolume()
            val isMuted = vm.isMuted()
            // A muted manager still reports its stored level, so the UI shows 0 instead: level 7
            // while muted shows 0.
            val uiVolume = if (isMuted) 0 else volume
            seekBarVolume?.progress = uiVolume
            textVolumeLevel?.text = uiVolume.toString()
            updateVolumeIcon(buttonMuteVolume, isMuted)
        }

        // Initialize microphone mute icon
        updateMicMuteIcon(buttonMicMute, halitePrefs.voice.micMuted)

        // Volume SeekBar listener
        seekBarVolume?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // progress is also set from code (setup, applyVolumeDisplay, the −/+ buttons);
                // this guard keeps those updates from being written back through setVolume.
                if (fromUser) {
                    volumeManager?.setVolume(progress)
                    textVolumeLevel?.text = progress.toString()
                    // Dragging down to 0 neither mutes nor unmutes; only a level above 0 clears
                    // mute and resets the icon.
                    if (progress > 0) {
                        volumeManager?.unmute()
                        updateVolumeIcon(buttonMuteVolume, false)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // During a drag the manager is updated on each step, but onVolumeChanged fires only
            // once, when the touch ends.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val volume = seekBar?.progress ?: return
                Log.i(TAG, "🔧 Volume set to $volume")
                onVolumeChanged?.invoke(volume)
            }
        })

        // Volume -/+ buttons
        buttonVolumeMinus?.setOnClickListener { decreaseVolume(seekBarVolume, textVolumeLevel, buttonMuteVolume, it) }
        buttonVolumePlus?.setOnClickListener { increaseVolume(seekBarVolume, textVolumeLevel, buttonMuteVolume, it) }

        // Volume mute button
        buttonMuteVolume?.setOnClickListener { toggleVolumeMute(buttonMuteVolume, it) }

        // Microphone mute button
        buttonMicMute?.setOnClickListener { toggleMicMute(buttonMicMute, it) }

        Log.i(TAG, "Audio section setup complete")
    }

    /**
     * Refresh microphone mute icon from saved preferences
     */
    fun refreshMicMuteIcon() {
        val buttonMicMute = activity.findViewById<ImageView>(R.id.buttonMicMute)
        updateMicMuteIcon(buttonMicMute, halitePrefs.voice.micMuted)
    }

    // Update UI with current volume state
    fun refreshVolumeDisplay() {
        volumeManager?.let { vm ->
            val seekBarVolume = activity.findViewById<SeekBar>(R.id.seekBarVolume)
            val textVolumeLevel = activity.findViewById<TextView>(R.id.textVolumeLevel)
            val buttonMuteVolume = activity.findViewById<ImageView>(R.id.buttonMuteVolume)
            // Shows the manager's raw level, and the icon alone reflects the mute state.
            seekBarVolume?.progress = vm.getVolume()
            textVolumeLevel?.text = vm.getVolume().toString()
            updateVolumeIcon(buttonMuteVolume, vm.isMuted())
        }
    }

    /**
     * Show or hide the audio section
     */
    fun updateSectionVisibility(visible: Boolean) {
        val sectionAudio = activity.findViewById<LinearLayout>(R.id.sectionAudio)
        sectionAudio?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Update microphone icon based on muted state
     */
    private fun updateMicMuteIcon(imageView: ImageView?, isMuted: Boolean) {
        val iconRes = if (isMuted) R.drawable.ic_mic_off else R.drawable.ic_mic_on
        imageView?.setImageResource(iconRes)
    }

    /**
     * Update UI volume when system volume changes externally
     */
    private fun postVolumeUpdate(volume: Int, isMuted: Boolean) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread { applyVolumeDisplay(volume, isMuted) }
    }

    /**
     * Apply volume display updates
     */
    private fun applyVolumeDisplay(volume: Int, isMuted: Boolean) {
        val uiVolume = if (isMuted) 0 else volume
        activity.findViewById<SeekBar>(R.id.seekBarVolume)?.progress = uiVolume
        activity.findViewById<TextView>(R.id.textVolumeLevel)?.text = uiVolume.toString()
        updateVolumeIcon(activity.findViewById(R.id.buttonMuteVolume), isMuted)
        // Listeners get the displayed value, so they receive 0 while muted.
        onVolumeChanged?.invoke(uiVolume)
    }

    /**
     * The level restored when mute is turned off while the system volume is 0; it is 5 until a
     * mute first records a level.
     */
    private var preMuteVolume: Int = 5

    private fun updateVolumeIcon(imageView: ImageView?, isMuted: Boolean) {
        val iconRes = if (isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_up
        imageView?.setImageResource(iconRes)
    }

    private fun decreaseVolume(seekBar: SeekBar?, textView: TextView?, muteButton: ImageView?, minusBtn: View?) {
        volumeManager?.let { manager ->
            val current = manager.getVolume()
            // Clamped at the bottom: at level 0, 0 − 1 = −1 becomes 0, and the listener still
            // fires with 0.
            val newVolume = MathUtils.clamp(current - 1, 0, VolumeManager.MAX_LEVEL)
            manager.setVolume(newVolume)
            seekBar?.progress = newVolume
            textView?.text = newVolume.toString()
            // Mute is cleared only when the new level is above 0, so stepping down to 0 while
            // muted leaves the volume muted.
            if (newVolume > 0 && manager.isMuted()) { manager.unmute(); updateVolumeIcon(muteButton, false) }
            Log.i(TAG, "🔧 Volume -: $newVolume")
            onVolumeChanged?.invoke(newVolume)
        }
    }

    private fun increaseVolume(seekBar: SeekBar?, textView: TextView?, muteButton: ImageView?, plusBtn: View?) {
        volumeManager?.let { manager ->
            val current = manager.getVolume()
            // At VolumeManager.MAX_LEVEL the result stays at the maximum, yet setVolume and the
            // listener still run.
            val newVolume = MathUtils.clamp(current + 1, 0, VolumeManager.MAX_LEVEL)
            manager.setVolume(newVolume)
            seekBar?.progress = newVolume
            textView?.text = newVolume.toString()
            // Any press clears mute: muted at level 3 becomes level 4, unmuted.
            if (manager.isMuted()) { manager.unmute(); updateVolumeIcon(muteButton, false) }
            Log.i(TAG, "🔧 Volume +: $newVolume")
            onVolumeChanged?.invoke(newVolume)
        }
    }

    private fun toggleMicMute(buttonMicMute: ImageView?, view: View?) {
        // The flag is toggled in the stored preferences, and the icon, callback and log all read
        // it back from there.
        halitePrefs.voice.micMuted = !halitePrefs.voice.micMuted
        updateMicMuteIcon(buttonMicMute, halitePrefs.voice.micMuted)
        onMicMutedChanged?.invoke(halitePrefs.voice.micMuted)
        Log.i(TAG, "🎤 Microphone muted = ${halitePrefs.voice.micMuted}")
    }

    private fun toggleVolumeMute(volumeMuteButton: ImageView?, view: View?) {
        volumeManager?.let { manager ->
            if (!manager.isMuted()) {
                val current = manager.getVolume()
                // Recorded only when going from unmuted to muted, with a floor of 1 so a restore
                // is never silent: a current level of 0 is stored as 1.
                preMuteVolume = if (current < 1) 1 else current
            }
            // mute() is called in both states, and the result is read back with isMuted() instead
            // of being assumed; the else branch handles a manager that reports unmuted afterwards.
            manager.mute()
            val isMuted = manager.isMuted()
            updateVolumeIcon(volumeMuteButton, isMuted)
            val seekBarVolume = activity.findViewById<SeekBar>(R.id.seekBarVolume)
            val textVolumeLevel = activity.findViewById<TextView>(R.id.textVolumeLevel)
            if (isMuted) {
                seekBarVolume?.progress = 0
                textVolumeLevel?.text = "0"
            } else {
                val current = manager.getVolume()
                // Restore the pre-mute level when the system volume is still zero
                val uiVolume = if (current == 0) preMuteVolume else current
                // If the system level is still 0, the saved level is written back: with
                // preMuteVolume 6 and level 0, setVolume(6) runs and 6 is shown.
                if (current == 0) manager.setVolume(uiVolume)
                seekBarVolume?.progress = uiVolume
                textVolumeLevel?.text = uiVolume.toString()
            }
            Log.i(TAG, "🔧 Volume muted=$isMuted, preMuteVolume=$preMuteVolume")
            // Reports 0 when muted; otherwise it reads the level again, which includes any restore
            // done just above.
            onVolumeChanged?.invoke(if (isMuted) 0 else manager.getVolume())
        }
    }
}
