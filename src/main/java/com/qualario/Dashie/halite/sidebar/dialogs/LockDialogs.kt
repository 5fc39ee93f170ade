package com.qualario.Dashie.halite.sidebar.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.util.Log
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.qualario.Dashie.halite.HalitePreferences

/**
 * Lock dialogs of the sidebar: lock settings, PIN unlock and PIN setup.
 *
 * Locking stores the chosen lockSettings / lockAppExit flags and sets isLocked; unlocking clears
 * all three. Both report through [onLockStateChanged].
 */
class LockDialogs(
    private val activity: Activity,
    private val halitePrefs: HalitePreferences
) {
    companion object {
        private const val TAG = "LockDialogs"
    }

    // Fires with the new lock state after locking or unlocking
    var onLockStateChanged: ((Boolean) -> Unit)? = null
    // Fires when lock settings (the PIN) change without a lock state change
    var onLockSettingsChanged: (() -> Unit)? = null

    /**
     * Lock options and "Lock Now"; while locked, starts the unlock flow instead.
     */
    fun showLockSettingsDialog() {
        val lock = halitePrefs.lock
        if (lock.isLocked) {
            initiateUnlock {}
            return
        }
        val checkSettings = CheckBox(activity).apply { text = "Lock settings"; isChecked = true }
        val checkExit = CheckBox(activity).apply { text = "Lock app exit"; isChecked = false }

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Lock Settings")
            .setView(DialogHelper.column(activity, checkSettings, checkExit))
            .setPositiveButton("Lock Now") { _, _ ->
                val lockNow = {
                    lock.lockSettings = checkSettings.isChecked
                    lock.lockAppExit = checkExit.isChecked
                    lock.isLocked = true
                    Log.i(TAG, "🔒 Locked (settings=${lock.lockSettings}, exit=${lock.lockAppExit})")
                    onLockStateChanged?.invoke(true)
                    Toast.makeText(activity, "App locked", Toast.LENGTH_SHORT).show()
                }
                // Without a PIN, one is set up first and the app locks once it is stored.
                if (lock.pin.isEmpty()) {
                    startPinSetupFlow { onLockSettingsChanged?.invoke(); lockNow() }
                } else {
                    lockNow()
                }
            }
            .setNeutralButton("Set PIN") { _, _ -> startPinSetupFlow { onLockSettingsChanged?.invoke() } }
            .setNegativeButton("Cancel", null))
    }

    /**
     * Ask for the PIN and unlock on a match; with no PIN stored, unlock straight away.
     */
    fun initiateUnlock(onUnlocked: () -> Unit) {
        val lock = halitePrefs.lock
        val unlock = {
            lock.isLocked = false
            lock.lockSettings = false
            lock.lockAppExit = false
            Log.i(TAG, "🔓 Unlocked")
            onLockStateChanged?.invoke(false)
            onUnlocked()
            Toast.makeText(activity, "App unlocked", Toast.LENGTH_SHORT).show()
        }
        if (lock.pin.isEmpty()) {
            unlock()
            return
        }
        val inputPin = pinInput("PIN")

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Enter PIN")
            .setView(DialogHelper.column(activity, inputPin))
            .setPositiveButton("Unlock") { _, _ ->
                if (inputPin.text.toString() == lock.pin) {
                    unlock()
                } else {
                    Log.w(TAG, "🔒 Incorrect PIN entered")
                    Toast.makeText(activity, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null))
    }

    /**
     * New PIN + confirmation; stores the PIN and calls [onComplete] when [validatePin] accepts it.
     */
    fun startPinSetupFlow(onComplete: () -> Unit) {
        val inputPin = pinInput("New PIN")
        val inputConfirm = pinInput("Confirm PIN")

        DialogHelper.show(AlertDialog.Builder(activity)
            .setTitle("Set PIN")
            .setView(DialogHelper.column(activity, inputPin, inputConfirm))
            .setPositiveButton("Save") { _, _ ->
                val pin = inputPin.text.toString()
                val refusal = validatePin(pin, inputConfirm.text.toString())
                if (refusal != null) {
                    Toast.makeText(activity, refusal, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                halitePrefs.lock.pin = pin
                Log.i(TAG, "🔑 PIN set")
                Toast.makeText(activity, "PIN set", Toast.LENGTH_SHORT).show()
                onComplete()
            }
            .setNegativeButton("Cancel", null))
    }

    fun updatePinStatusText(textView: TextView) {
        textView.text = if (halitePrefs.lock.pin.isEmpty()) "Not set" else "Set"
    }

    /** Why a new PIN is refused, or null when it is accepted. */
    internal fun validatePin(pin: String, confirm: String): String? = when {
        pin.isEmpty() -> "PIN cannot be empty"
        pin != confirm -> "PINs do not match"
        else -> null
    }

    // ==================== Private Helpers ====================

    private fun pinInput(hint: String) = EditText(activity).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }
}
