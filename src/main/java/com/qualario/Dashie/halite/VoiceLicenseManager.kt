package com.qualario.Dashie.halite

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import com.qualario.Dashie.halite.license.LicenseServerClient
import com.qualario.Dashie.halite.voice.HouseholdLicenseClient

import java.security.KeyStore
import java.security.MessageDigest
import java.util.Date

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * VoiceLicenseManager - Handles voice feature licensing.
 *
 * License Tiers:
 * - TRIAL: 30-day countdown starting when voiceTrialStart is set
 * - ACTIVE: Permanent access via valid license key
 *
 * Server-side validation with local fallback for offline scenarios.
 */
class VoiceLicenseManager(
    private val context: Context,
    private val prefs: HalitePreferences
) {
    data class StartTrialResult(
        val success: Boolean,
        val isNewTrial: Boolean = false,
        val isExpired: Boolean = false,
        val trialStartedAt: Long = 0L,
        val trialExpiresAt: Long = 0L,
        val message: String = "",
        val error: String? = null
    )

    private val licensePrefs: SharedPreferences =
        context.getSharedPreferences(LICENSE_PREFS_NAME, Context.MODE_PRIVATE)

    private val serverClient = LicenseServerClient()
    private val householdClient = HouseholdLicenseClient()

    // ============================================================
    // Device ID & Key Management
    // ============================================================

    /**
     * Get unique device ID - generates once and persists.
     * Seeded from the stable device ID.
     */
    fun getDeviceId(): String {
        var id = prefs.voice.voiceDeviceId
        if (id.isEmpty()) {
            // Seed the license-specific device ID from the stable ID;
            // generateDeviceId() is the fallback if that fails.
            id = try {
                getStableDeviceId()
            } catch (e: Exception) {
                generateDeviceId()
            }
            prefs.voice.voiceDeviceId = id
            Log.i(TAG, "Seeded license device ID from stable ID: ${id.take(8)}...")
        }
        return id
    }

    private fun generateDeviceId(): String {
        val raw = "${Build.MANUFACTURER}_${Build.MODEL}_${Build.DEVICE}"
            .toByteArray(Charsets.UTF_8)
        val uuid = java.util.UUID.nameUUIDFromBytes(raw)
        return "dl_${uuid.toString().replace("-", "")}"
    }

    /** Short device ID for display (first 8 chars) */
    fun getShortDeviceId(): String {
        val full = getDeviceId()
        return if (full.length >= 8) full.take(8).uppercase() else full.uppercase()
    }

    /**
     * Get stable device ID (cached in prefs).
     * Uses the Widevine device ID hash, falling back to ANDROID_ID.
     */
    fun getStableDeviceId(): String {
        val stablePrefs = context.getSharedPreferences("dashie_device_identity", Context.MODE_PRIVATE)
        val cached = stablePrefs.getString(STABLE_ID_KEY, null)
        if (cached != null) return cached
        val stableId: String = try {
            val mediaDrm = MediaDrm(WIDEVINE_UUID)
            val widevineBytes = mediaDrm.getPropertyByteArray("deviceUniqueId")
            mediaDrm.release()
            val digest = MessageDigest.getInstance("SHA-256").digest(widevineBytes)
            digest.joinToString("") { "%02x".format(it) }.take(32)
        } catch (e: Throwable) {
            Log.w(TAG, "Widevine unavailable for license stable ID, falling back to ANDROID_ID")
            try {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                androidId?.takeIf { it.isNotEmpty() } ?: generateDeviceId()
            } catch (e2: Exception) { generateDeviceId() }
        }
        stablePrefs.edit().putString(STABLE_ID_KEY, stableId).apply()
        return stableId
    }

    /** Short stable device ID for display (first 8 chars) */
    fun getShortStableId(): String {
        val full = try { getStableDeviceId() } catch (e: Exception) { getDeviceId() }
        return if (full.length >= 8) full.take(8).uppercase() else full.uppercase()
    }

    /**
     * Generate expected license key for this device.
     * Formula: SHA256("<secret>:{deviceId}") -> first 6 alphanumeric
     */
    private fun generateExpectedKey(deviceId: String): String {
        val input = "$LICENSE_SECRET:$deviceId"
        val hash = sha256(input)
        // Extract 6 alphanumeric characters
        val chars = hash.filter { it.isLetterOrDigit() }
        return chars.take(6).uppercase()
    }

    /**
     * Check if voice is allowed (either in trial period or has active license).
     * Will attempt to restore license from Keystore backup if local storage is empty.
     */
    fun isVoiceAllowed(): Boolean {
        return getLicenseStatus().isVoiceAllowed
    }

    /**
     * Validate a license key locally.
     *
     * The key is accepted if it matches the expected key derived from either the
     * voice device ID or the stable device ID.
     */
    private fun validateKeyLocally(key: String): Boolean {
        val upperKey = key.uppercase()
        val voiceShort = getShortDeviceId()
        val stableShort = getShortStableId()

        val voiceKey = generateExpectedKey(voiceShort)
        val stableKey = if (stableShort == voiceShort) voiceKey else generateExpectedKey(stableShort)

        val isValid = upperKey == voiceKey || upperKey == stableKey
        Log.d(TAG, "Local validation: key=${key.take(3)}..., voice=$voiceShort/${voiceKey.take(3)}..., stable=$stableShort/${stableKey.take(3)}..., valid=$isValid")
        return isValid
    }

    // ============================================================
    // Secure Storage with Android Keystore
    // ============================================================

    /**
     * Store license key encrypted with an Android Keystore key.
     * Also writes Base64 backups of the encrypted data.
     */
    private fun storeInKeystore(key: String, deviceIdHash: String) {
        try {
            val secretKey = getOrCreateKeystoreKey()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)

            val plainData = "$key|$deviceIdHash|${System.currentTimeMillis()}"
            val encryptedData = cipher.doFinal(plainData.toByteArray(Charsets.UTF_8))
            val iv = cipher.iv

            val combined = ByteArray(iv.size + encryptedData.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(encryptedData, 0, combined, iv.size, encryptedData.size)

            // Store IV + ciphertext in a file
            val keystoreFile = java.io.File(context.filesDir, KEYSTORE_FILE_NAME)
            keystoreFile.writeBytes(combined)

            // Also store Base64 backups of the same data
            val base64Data = Base64.encodeToString(combined, Base64.NO_WRAP)
            storeKeystoreBackup(base64Data)

            Log.i(TAG, "License stored in Keystore-encrypted file")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to store in Keystore: ${e.message}", e)
        }
    }

    /**
     * Store Base64 backups of the encrypted license data
     * in several locations.
     */
    private fun storeKeystoreBackup(base64Data: String) {
        Log.i(TAG, "📦 Storing license backups...")

        // 1. Internal shared_prefs XML
        try {
            val backupFile = java.io.File(
                context.filesDir.parentFile,
                "shared_prefs/dashie_license_backup.xml"
            )
            backupFile.parentFile?.mkdirs()
            backupFile.writeText(
                """<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
<map>
    <string name="license_backup">$base64Data</string>
</map>"""
            )
            Log.i(TAG, "   ✅ Internal backup: ${backupFile.absolutePath}")
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ Internal backup failed: ${e.message}")
        }

        // 2. External app files dir
        try {
            val externalDir = context.getExternalFilesDir(null)
            if (externalDir != null) {
                val backupFile = java.io.File(externalDir, "license_backup.dat")
                backupFile.writeText(base64Data)
                Log.i(TAG, "   ✅ External backup: ${backupFile.absolutePath}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ External backup failed: ${e.message}")
        }

        // 3. App-specific no-backup directory
        try {
            val noBackupDir = context.noBackupFilesDir
            val backupFile = java.io.File(noBackupDir, "license_backup.dat")
            backupFile.writeText(base64Data)
            Log.i(TAG, "   ✅ NoBackup dir: ${backupFile.absolutePath}")
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ NoBackup backup failed: ${e.message}")
        }

        // 4. Public external storage
        try {
            val publicDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS
            )
            val dashieDir = java.io.File(publicDir, "DashieLite")
            dashieDir.mkdirs()
            val backupFile = java.io.File(dashieDir, ".license.dat")
            backupFile.writeText(base64Data)
            Log.i(TAG, "   ✅ Public Documents: ${backupFile.absolutePath}")
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ Public Documents backup failed: ${e.message}")
        }
    }

    /**
     * Store license key with metadata in secure prefs.
     */
    private fun storeLicenseKey(key: String) {
        val deviceIdHash = sha256(getDeviceId())
        licensePrefs.edit()
            .putString(KEY_LICENSE_KEY, key)
            .putLong(KEY_LICENSE_ACTIVATED_AT, System.currentTimeMillis())
            .putString(KEY_DEVICE_ID_HASH, deviceIdHash)
            .apply()

        Log.i(TAG, "License key stored in secure prefs")
        storeInKeystore(key, deviceIdHash)
    }

    /**
     * Update device ID to the original one if different.
     * Only applies when the server record was matched via the stable ID.
     */
    private fun applyOriginalDeviceIdIfDifferent(originalDeviceId: String?, matchedViaStable: Boolean) {
        if (originalDeviceId.isNullOrEmpty()) return
        if (!matchedViaStable) return

        val currentDeviceId = prefs.voice.voiceDeviceId
        if (currentDeviceId != originalDeviceId) {
            Log.i(TAG, "🔁 Overwriting voiceDeviceId after stable-ID recovery: ${currentDeviceId.take(8)}... → ${originalDeviceId.take(8)}...")
            prefs.voice.voiceDeviceId = originalDeviceId
        }
    }

    /**
     * Calculate trial remaining time in milliseconds.
     * Prefers the server trialExpiresAt when available. Falls back to local 30-day
     * calculation only when no server value exists (fully offline trial not yet synced).
     */
    private fun calculateTrialRemaining(trialStart: Long): Long {
        if (trialStart == 0L) {
            Log.d(TAG, "   calculateTrialRemaining: trialStart=0, returning 0")
            return 0L
        }
        val serverExpiry = prefs.voice.voiceTrialExpiry
        if (serverExpiry > 0L) {
            val remaining = (serverExpiry - System.currentTimeMillis()).coerceAtLeast(0L)
            Log.d(TAG, "   calculateTrialRemaining: using serverExpiry=$serverExpiry, remaining=${remaining}ms")
            return remaining
        }
        // Fallback: local calculation for fully offline trials not yet synced to server
        val elapsed = System.currentTimeMillis() - trialStart
        val remaining = (TRIAL_DURATION_MS - elapsed).coerceAtLeast(0L)
        Log.d(TAG, "   calculateTrialRemaining: fallback calc, elapsed=${elapsed}ms, remaining=${remaining}ms")
        return remaining
    }

    /**
     * Check if device ID has changed (indicates factory reset).
     *
     * Returns false when no device ID hash has been stored.
     */
    fun hasDeviceIdChanged(): Boolean {
        val storedHash = licensePrefs.getString(KEY_DEVICE_ID_HASH, null) ?: return false
        return storedHash != sha256(getDeviceId())
    }

    /**
     * Check for a valid license in the Keystore-encrypted storage.
     */
    fun hasValidKeystoreLicense(): Boolean {
        val (key, storedDeviceIdHash, _) = retrieveFromKeystore() ?: return false
        if (storedDeviceIdHash != sha256(getDeviceId())) {
            Log.w(TAG, "Keystore license device ID mismatch (factory reset?)")
            return false
        }
        return validateKeyLocally(key)
    }

    /**
     * Check for valid stored license key.
     * Detects device ID changes (factory reset) and invalidates licenses.
     * Will attempt to restore from Keystore backup if local storage is empty.
     */
    fun hasValidStoredLicense(): Boolean {
        Log.d(TAG, "🔑 hasValidStoredLicense() checking...")
        var storedKey = licensePrefs.getString(KEY_LICENSE_KEY, null)
        Log.d(TAG, "   storedKey from licensePrefs: ${if (storedKey.isNullOrEmpty()) "EMPTY" else "${storedKey.take(3)}..."}")

        // If primary storage empty, try restoring from Keystore backup
        if (storedKey.isNullOrEmpty()) {
            Log.d(TAG, "   SharedPrefs empty, checking Keystore backup...")
            val restored = restoreLicenseFromKeystore()
            if (restored) {
                // Re-read after restoration
                storedKey = licensePrefs.getString(KEY_LICENSE_KEY, null)
                Log.i(TAG, "   License restored from Keystore backup! Key: ${storedKey?.take(3)}...")
            } else {
                Log.d(TAG, "   No Keystore backup found")
            }
        }

        if (storedKey.isNullOrEmpty()) {
            Log.d(TAG, "   → No stored key found, returning false")
            return false
        }

        // Check if device ID changed (factory reset detection)
        val storedHash = licensePrefs.getString(KEY_DEVICE_ID_HASH, null)
        val currentHash = sha256(getDeviceId())

        Log.d(TAG, "   storedDeviceIdHash: ${storedHash?.take(8)}...")
        Log.d(TAG, "   currentDeviceIdHash: ${currentHash.take(8)}...")

        if (storedHash != currentHash) {
            Log.w(TAG, "   → Device ID changed (factory reset?) - stored license invalid")
            return false
        }

        val validateResult = validateKeyLocally(storedKey)
        Log.d(TAG, "   → validateKeyLocally result: $validateResult")
        return validateResult
    }

    /**
     * Restore license from Android Keystore back to SharedPreferences.
     * Called when SharedPrefs is empty but Keystore has the license.
     */
    fun restoreLicenseFromKeystore(): Boolean {
        val keystoreData = retrieveFromKeystore() ?: return false
        val (key, storedDeviceIdHash, storedTime) = keystoreData

        // Verify device ID matches (security check)
        val currentDeviceIdHash = sha256(getDeviceId())
        if (storedDeviceIdHash != currentDeviceIdHash) {
            Log.w(TAG, "Cannot restore - device ID changed")
            return false
        }

        // Verify key is valid
        if (!validateKeyLocally(key)) {
            Log.w(TAG, "Cannot restore - stored key invalid")
            return false
        }

        // Restore to SharedPreferences
        licensePrefs.edit()
            .putString(KEY_LICENSE_KEY, key)
            .putLong(KEY_LICENSE_ACTIVATED_AT, storedTime)
            .putString(KEY_DEVICE_ID_HASH, storedDeviceIdHash)
            .apply()

        // Update legacy status
        prefs.voice.voiceLicenseStatus = STATUS_ACTIVE

        Log.i(TAG, "License restored from Keystore")
        return true
    }

    // ============================================================
    // Server Validation
    // ============================================================

    /**
     * Validate license key against the server.
     */
    private suspend fun validateKeyOnServer(key: String): ActivateKeyResult {
        val deviceId = getDeviceId()
        val stableDeviceId = getStableDeviceId()

        val serverResult = serverClient.validateKeyOnServer(deviceId, key, stableDeviceId)
        return ActivateKeyResult(
            success = serverResult.success,
            message = serverResult.message,
            error = serverResult.error
        )
    }

    // ============================================================
    // Trial Management
    // ============================================================

    /**
     * Check if trial has already been used on this device.
     */
    fun hasTrialBeenUsed(): Boolean {
        return prefs.voice.voiceTrialStart > 0L
    }

    /**
     * Check if trial is still available to start.
     */
    fun isTrialAvailable(): Boolean {
        return prefs.voice.voiceTrialStart == 0L && prefs.voice.voiceLicenseStatus == STATUS_NONE
    }

    /**
     * Check if trial has expired.
     */
    fun isTrialExpired(): Boolean {
        val trialStart = prefs.voice.voiceTrialStart
        if (trialStart <= 0L) return false // Trial not started yet
        return calculateTrialRemaining(trialStart) <= 0
    }

    /**
     * Check if trial has started but hasn't been synced to server yet.
     */
    fun isOfflineTrialPendingSync(): Boolean {
        return prefs.voice.voiceTrialStart > 0L &&
               prefs.voice.voiceTrialExpiry == 0L &&
               prefs.voice.voiceLicenseStatus == STATUS_TRIAL
    }

    /**
     * Start the trial locally.
     * Records trial start timestamp.
     */
    fun startTrial(): Boolean {
        val trialStart = prefs.voice.voiceTrialStart

        if (trialStart == 0L) {
            // First time - start the trial
            prefs.voice.voiceTrialStart = System.currentTimeMillis()
            prefs.voice.voiceLicenseStatus = STATUS_TRIAL
            Log.i(TAG, "Voice trial started (local)")
            return true
        }

        Log.d(TAG, "Trial already started - cannot restart")
        return false
    }

    /**
     * Start the trial on the server and store the result locally.
     */
    suspend fun startTrialOnServer(
        emailHint: String? = null,
        ignoreDeviceIdChange: Boolean = false,
        offlineTrialStartedAt: Long = 0L
    ): StartTrialResult {
        val deviceId = getDeviceId()
        val stableDeviceId = getStableDeviceId()

        val result = serverClient.startTrialOnServer(deviceId, emailHint, ignoreDeviceIdChange, offlineTrialStartedAt, stableDeviceId)

        if (result.success) {
            // Apply original device ID if we recovered via stable ID
            applyOriginalDeviceIdIfDifferent(result.originalDeviceId, result.matchedViaStable)

            // Store result locally
            Log.d(TAG, "📝 Saving to prefs:")
            Log.d(TAG, "   prefs.voiceTrialStart = ${result.trialStartedAt}")
            Log.d(TAG, "   prefs.voiceTrialExpiry = ${result.trialExpiresAt}")
            prefs.voice.voiceTrialStart = result.trialStartedAt
            prefs.voice.voiceTrialExpiry = result.trialExpiresAt

            if (result.isExpired) {
                // Trial already expired on server
                prefs.voice.voiceLicenseStatus = STATUS_EXPIRED
                Log.i(TAG, "Trial already expired on server")
            } else {
                prefs.voice.voiceLicenseStatus = STATUS_TRIAL
            }

            // 🔍 VERIFY: Read back to confirm persistence
            Log.d(TAG, "📝 After save - verify:")
            Log.d(TAG, "   prefs.voiceTrialStart = ${prefs.voice.voiceTrialStart}")
            Log.d(TAG, "   prefs.voiceTrialExpiry = ${prefs.voice.voiceTrialExpiry}")
            Log.d(TAG, "   prefs.voiceLicenseStatus = ${prefs.voice.voiceLicenseStatus}")
        }

        return StartTrialResult(
            success = result.success,
            isNewTrial = result.isNewTrial,
            isExpired = result.isExpired,
            trialStartedAt = result.trialStartedAt,
            trialExpiresAt = result.trialExpiresAt,
            message = result.message,
            error = result.error
        )
    }

    /**
     * Sync an offline-started trial to the server.
     * Called when a user who started trial offline goes online.
     */
    suspend fun syncOfflineTrialToServer(): StartTrialResult {
        if (!isOfflineTrialPendingSync()) {
            Log.d(TAG, "No offline trial to sync")
            return StartTrialResult(success = false, error = "no_pending_sync")
        }

        val offlineTrialStart = prefs.voice.voiceTrialStart
        Log.i(TAG, "🔄 Syncing offline trial to server (started: ${java.util.Date(offlineTrialStart)})...")

        // Send the locally recorded trial start to the server
        val result = startTrialOnServer(offlineTrialStartedAt = offlineTrialStart)

        if (result.success) {
            Log.i(TAG, "✅ Offline trial synced to server (expires: ${java.util.Date(result.trialExpiresAt)})")
        } else {
            Log.w(TAG, "⚠️ Failed to sync offline trial: ${result.error}")
        }

        return result
    }

    /**
     * Start the trial on the server, retrying a few times; if no attempt
     * succeeds, start the local trial as the trial workers do.
     */
    suspend fun startTrialWithRetry(): LicenseStatus {
        repeat(TRIAL_START_ATTEMPTS) { attempt ->
            if (attempt > 0) kotlinx.coroutines.delay(TRIAL_RETRY_DELAY_MS)
            val result = startTrialOnServer()
            if (result.success) return getLicenseStatus()
            Log.w(TAG, "Server trial start attempt ${attempt + 1} failed: ${result.error}")
        }
        Log.w(TAG, "Server trial start failed $TRIAL_START_ATTEMPTS times, falling back to local trial")
        startTrial()
        return getLicenseStatus()
    }

    // ============================================================
    // License Status
    // ============================================================

    data class LicenseStatus(
        val status: Status,
        val trialDaysRemaining: Int = 0,
        val email: String? = null,
        val message: String = ""
    ) {
        enum class Status {
            NONE,           // No license, starting fresh
            TRIAL_ACTIVE,   // In 30-day trial period
            TRIAL_EXPIRED,  // Trial ended, needs key
            ACTIVE,         // Valid license key
            NEEDS_CHECK     // Active license due for re-validation
        }

        val isVoiceAllowed: Boolean
            get() = status == Status.TRIAL_ACTIVE || status == Status.ACTIVE
    }

    companion object {
        private const val TAG = "VoiceLicense"
        const val STATUS_NONE = "none"
        const val STATUS_TRIAL = "trial"
        const val STATUS_ACTIVE = "active"
        const val STATUS_EXPIRED = "expired"

        // Trial duration: 30 days in milliseconds
        const val TRIAL_DURATION_MS = 30L * 24 * 60 * 60 * 1000


        // Device activation limit
        const val MAX_DEVICES = 3

        // Server trial start: attempts and pause between them
        private const val TRIAL_START_ATTEMPTS = 3
        private const val TRIAL_RETRY_DELAY_MS = 500L

        // Offline cache duration: 7 days in milliseconds
        const val OFFLINE_CACHE_DURATION_MS = 7L * 24 * 60 * 60 * 1000

        // Secret salt for key generation
        private const val LICENSE_SECRET = "LICENSE_SECRET_PLACEHOLDER"

        // Stable ID prefs
        private const val STABLE_ID_PREFS_NAME = "dashie_device_identity"
        private const val STABLE_ID_KEY = "stable_device_id"

        // SharedPreferences keys
        private const val LICENSE_PREFS_NAME = "dashie_voice_license_secure"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_LICENSE_ACTIVATED_AT = "license_activated_at"
        private const val KEY_DEVICE_ID_HASH = "device_id_hash"

        // License email
        private const val KEY_LICENSE_EMAIL = "license_email"

        // Android Keystore storage
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEYSTORE_ALIAS = "dashie_voice_license_key"
        private const val KEYSTORE_FILE_NAME = "dashie_license.enc"

        // Widevine CDM UUID for hardware-backed stable device ID
        private val WIDEVINE_UUID = java.util.UUID(-1301668207276963122L, -6645017420763422227L)
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
        return hash.joinToString("") { "%02x".format(it) }
    }

    // ============================================================
    // Keystore Encryption Helpers
    // ============================================================

    private fun getOrCreateKeystoreKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        keyStore.load(null)

        // Check if key exists
        if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
            val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry
            return entry?.secretKey ?: generateKeystoreKey()
        }

        return generateKeystoreKey()
    }

    private fun generateKeystoreKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER
        )

        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private fun retrieveFromKeystore(): Triple<String, String, Long>? {
        return try {
            val encryptedFile = java.io.File(context.filesDir, KEYSTORE_FILE_NAME)
            // Try primary location first, then backup
            val combined = tryReadEncryptedFile(encryptedFile)
                ?: tryReadKeystoreBackup()?.also { backupData ->
                    // Restore backup to primary location
                    Log.i(TAG, "Restored license from backup")
                    encryptedFile.writeBytes(backupData)
                }
                ?: return null

            val secretKey = getOrCreateKeystoreKey()

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            // Extract IV (first 12 bytes for GCM)
            val iv = combined.copyOfRange(0, 12)
            val encryptedData = combined.copyOfRange(12, combined.size)

            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)

            val decryptedData = cipher.doFinal(encryptedData)
            val plainText = String(decryptedData, Charsets.UTF_8)
            val parts = plainText.split("|")

            if (parts.size >= 3) {
                Triple(parts[0], parts[1], parts[2].toLongOrNull() ?: 0L)
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve from Keystore: ${e.message}", e)
            null
        }
    }

    /**
     * Try to read license from encrypted file.
     * Returns null if file doesn't exist or can't be read.
     */
    private fun tryReadEncryptedFile(file: java.io.File): ByteArray? {
        return try {
            if (file.exists()) file.readBytes() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Try to read the encrypted license data from the Base64 backups.
     * Checks multiple backup locations in turn.
     */
    private fun tryReadKeystoreBackup(): ByteArray? {
        Log.i(TAG, "📦 Searching for license backups...")

        // 1. Public Documents folder
        try {
            val publicDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS
            )
            val backupFile = java.io.File(java.io.File(publicDir, "DashieLite"), ".license.dat")
            if (backupFile.exists()) {
                val base64Data = backupFile.readText()
                Log.i(TAG, "   ✅ Found in Public Documents: ${backupFile.absolutePath}")
                return Base64.decode(base64Data, Base64.NO_WRAP)
            } else {
                Log.d(TAG, "   ❌ Public Documents: not found")
            }
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ Public Documents read failed: ${e.message}")
        }

        // 2. App-specific no-backup directory
        try {
            val backupFile = java.io.File(context.noBackupFilesDir, "license_backup.dat")
            if (backupFile.exists()) {
                val base64Data = backupFile.readText()
                Log.i(TAG, "   ✅ Found in noBackup dir: ${backupFile.absolutePath}")
                return Base64.decode(base64Data, Base64.NO_WRAP)
            } else {
                Log.d(TAG, "   ❌ NoBackup dir: not found")
            }
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ NoBackup read failed: ${e.message}")
        }

        // 3. External app files dir
        try {
            val externalDir = context.getExternalFilesDir(null)
            if (externalDir != null) {
                val backupFile = java.io.File(externalDir, "license_backup.dat")
                if (backupFile.exists()) {
                    val base64Data = backupFile.readText()
                    Log.i(TAG, "   ✅ Found in external storage: ${backupFile.absolutePath}")
                    return Base64.decode(base64Data, Base64.NO_WRAP)
                } else {
                    Log.d(TAG, "   ❌ External storage: not found")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ External read failed: ${e.message}")
        }

        // 4. Internal shared_prefs XML
        try {
            val backupFile = java.io.File(
                context.filesDir.parentFile,
                "shared_prefs/dashie_license_backup.xml"
            )
            if (backupFile.exists()) {
                val xmlContent = backupFile.readText()
                val regex = """<string name="license_backup">([^<]+)</string>""".toRegex()
                val match = regex.find(xmlContent)
                if (match != null) {
                    val base64Data = match.groupValues[1]
                    Log.i(TAG, "   ✅ Found in internal shared_prefs: ${backupFile.absolutePath}")
                    return Base64.decode(base64Data, Base64.NO_WRAP)
                }
            } else {
                Log.d(TAG, "   ❌ Internal shared_prefs: not found")
            }
        } catch (e: Exception) {
            Log.w(TAG, "   ❌ Internal read failed: ${e.message}")
        }

        Log.w(TAG, "   No license backup found in any location")
        return null
    }

    // ============================================================
    // Helper Methods
    // ============================================================

    /** Display string for trial time remaining — hours/minutes precision when <24h, days otherwise. */
    private fun formatTrialRemaining(trialRemainingMs: Long): String {
        val totalMinutes = trialRemainingMs / (60 * 1000)
        val totalHours = totalMinutes / 60
        val wholeDays = totalHours / 24
        val partialMinutes = (totalMinutes % 60).toInt()
        return when {
            wholeDays >= 1L -> {
                val dayNumber = (wholeDays + 1).toInt()
                "Trial: $dayNumber day${if (dayNumber == 1) "" else "s"} remaining"
            }
            totalHours >= 1L -> {
                val h = totalHours.toInt()
                val m = partialMinutes
                if (m > 0) "Trial: ${h}h ${m}m remaining" else "Trial: ${h}h remaining"
            }
            else -> {
                val m = totalMinutes.toInt().coerceAtLeast(1)
                "Trial: ${m}m remaining"
            }
        }
    }

    // ============================================================
    // New API Methods
    // ============================================================

    /**
     * Get detailed license status for UI display.
     */
    fun getLicenseStatus(): LicenseStatus {
        val storedStatus = prefs.voice.voiceLicenseStatus
        val trialStart = prefs.voice.voiceTrialStart
        val trialExpiry = prefs.voice.voiceTrialExpiry
        val lastCheck = prefs.voice.voiceLicenseLastCheck
        val storedEmail = prefs.voice.voiceLicenseEmail

        Log.d(TAG, "📋 getLicenseStatus() called")
        Log.d(TAG, "   storedStatus='$storedStatus'")
        Log.d(TAG, "   trialStart=$trialStart (${if (trialStart > 0) Date(trialStart) else "not set"})")
        Log.d(TAG, "   trialExpiry=$trialExpiry (${if (trialExpiry > 0) Date(trialExpiry) else "not set"})")
        Log.d(TAG, "   now=${System.currentTimeMillis()} (${Date()})")

        // Check for valid stored license key FIRST (overrides trial)
        val hasValidKey = hasValidStoredLicense()
        if (hasValidKey) {
            val email = getStoredLicenseEmail()
            Log.d(TAG, "   → ACTIVE (valid stored license key)")
            // Update status if not already active
            if (storedStatus != STATUS_ACTIVE) {
                prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
                prefs.voice.voiceLicenseEmail = email
            }
            return LicenseStatus(
                status = LicenseStatus.Status.ACTIVE,
                email = email,
                message = "Voice activated"
            )
        }

        return when (storedStatus) {
            STATUS_ACTIVE -> {
                // Check if needs re-validation (7 days)
                val needsCheck = System.currentTimeMillis() - lastCheck > 7L * 24 * 60 * 60 * 1000
                if (needsCheck) {
                    LicenseStatus(
                        status = LicenseStatus.Status.NEEDS_CHECK,
                        email = storedEmail,
                        message = "License needs re-validation"
                    )
                } else {
                    LicenseStatus(
                        status = LicenseStatus.Status.ACTIVE,
                        email = storedEmail,
                        message = "Voice activated"
                    )
                }
            }

            STATUS_EXPIRED -> {
                LicenseStatus(
                    status = LicenseStatus.Status.TRIAL_EXPIRED,
                    message = "Trial expired - Activate to continue"
                )
            }

            STATUS_TRIAL -> {
                // Check trial status
                val trialRemaining = calculateTrialRemaining(trialStart)
                Log.d(TAG, "   STATUS_TRIAL: trialRemaining=$trialRemaining")
                if (trialRemaining > 0) {
                    val msg = formatTrialRemaining(trialRemaining)
                    val days = ((trialRemaining + 86400000 - 1) / 86400000).toInt()
                    Log.d(TAG, "   → TRIAL_ACTIVE, daysRemaining=$days")
                    LicenseStatus(
                        status = LicenseStatus.Status.TRIAL_ACTIVE,
                        trialDaysRemaining = days,
                        message = msg
                    )
                } else {
                    Log.d(TAG, "   → TRIAL_EXPIRED (trialRemaining <= 0)")
                    prefs.voice.voiceLicenseStatus = STATUS_EXPIRED
                    LicenseStatus(
                        status = LicenseStatus.Status.TRIAL_EXPIRED,
                        message = "Trial expired"
                    )
                }
            }

            else -> {
                LicenseStatus(
                    status = LicenseStatus.Status.NONE,
                    message = "Start 30-day free trial"
                )
            }
        }
    }

    /**
     * Result of activating a license key.
     */
    data class ActivateKeyResult(
        val success: Boolean,
        val message: String = "",
        val error: String? = null
    )

    /**
     * Mark the voice license active for the given email.
     */
    fun activateLicense(email: String) {
        prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
        prefs.voice.voiceLicenseEmail = email
        prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()
        Log.i(TAG, "Voice license activated for: $email")
    }

    /**
     * Activate a voice license key.
     * Uses server-side validation with local fallback.
     */
    suspend fun activateLicenseKey(key: String): ActivateKeyResult {
        // Trim and normalize the key
        val trimmedKey = key.trim().uppercase()

        // Quick format validation (client-side)
        if (trimmedKey.length != 6 || !trimmedKey.all { it.isLetterOrDigit() }) {
            Log.w(TAG, "Invalid license key format")
            return ActivateKeyResult(
                success = false,
                message = "Invalid key format. Please enter a 6-character code.",
                error = "invalid_format"
            )
        }

        // Validate against server
        val serverResult = validateKeyOnServer(trimmedKey)

        if (!serverResult.success) {
            // Server rejected - check if it's a network error we should fallback for
            if (serverResult.error == "network_error" && validateKeyLocally(trimmedKey)) {
                // Network failed, but local validation passed - use local
                storeLicenseKey(trimmedKey)
                prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
                prefs.voice.voiceLicenseDerived = false
                prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()

                publishSeedIfEligible(trimmedKey)
                Log.i(TAG, "License key activated via local validation (offline)")
                return ActivateKeyResult(
                    success = true,
                    message = "Voice activated! (Offline mode)"
                )
            }

            Log.w(TAG, "License key validation failed: ${serverResult.error}")
            return ActivateKeyResult(
                success = false,
                message = serverResult.message.ifEmpty { "Invalid license key." },
                error = serverResult.error
            )
        }

        // Server validated - store locally for offline fallback
        storeLicenseKey(trimmedKey)
        prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
        prefs.voice.voiceLicenseDerived = false
        prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()

        publishSeedIfEligible(trimmedKey)
        Log.i(TAG, "License key activated via server validation")
        return ActivateKeyResult(
            success = true,
            message = "Voice activated successfully!"
        )
    }

    /**
     * Result of validating a claimed license key interactively.
     */
    data class ValidateResult(val valid: Boolean, val message: String)

    /**
     * Validate a claimed license key of any form against the server.
     * No format check and no local fallback: only a key the server accepts
     * is stored, exactly as in [activateLicenseKey].
     */
    suspend fun validateInteractive(key: String): ValidateResult {
        val trimmedKey = key.trim()
        val serverResult = validateKeyOnServer(trimmedKey)

        if (!serverResult.success) {
            Log.w(TAG, "Claimed license key rejected: ${serverResult.error}")
            return ValidateResult(
                valid = false,
                message = serverResult.message.ifEmpty { "Invalid license key." }
            )
        }

        storeLicenseKey(trimmedKey)
        prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
        prefs.voice.voiceLicenseDerived = false
        prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()

        publishSeedIfEligible(trimmedKey)
        Log.i(TAG, "Claimed license key activated via server validation")
        return ValidateResult(
            valid = true,
            message = serverResult.message.ifEmpty { "Voice activated successfully!" }
        )
    }

    /**
     * Result of asking the server for a pending purchase.
     */
    data class CheckStatusResult(val purchaseFound: Boolean, val licenseKey: String?)

    /**
     * Ask the server whether a purchase is pending for this device.
     * purchaseFound only when the call succeeded and the server reports a purchase.
     */
    suspend fun checkStatus(): CheckStatusResult {
        val result = serverClient.checkPurchaseStatus(getDeviceId(), getShortStableId())
        val found = result.success && result.purchaseFound
        Log.d(TAG, "Purchase status: success=${result.success}, found=$found, error=${result.error}")
        return CheckStatusResult(
            purchaseFound = found,
            licenseKey = if (found) result.licenseKey else null
        )
    }

    /**
     * After this device stores a real license key, try to publish it as the
     * household seed so sibling devices on the same HA account auto-adopt.
     * Requires Home Assistant origin and access token.
     */
    private suspend fun publishSeedIfEligible(licenseKey: String) {
        val haOrigin = prefs.connection.haOrigin ?: return
        val haToken = prefs.connection.haAccessToken
        if (haOrigin.isBlank() || haToken.isBlank()) return
        householdClient.publishSeed(haOrigin, haToken, getShortDeviceId(), licenseKey)
    }

    /**
     * Publish the stored license key as household seed, unless this
     * device's license was itself household-derived.
     */
    suspend fun publishHouseholdSeedIfLicensed() {
        if (prefs.voice.voiceLicenseDerived) return
        val storedKey = licensePrefs.getString(KEY_LICENSE_KEY, null)?.takeIf { it.isNotEmpty() } ?: return
        publishSeedIfEligible(storedKey)
    }

    /**
     * Reset license and trial state in preferences.
     */
    fun clearLicense() {
        prefs.voice.voiceLicenseStatus = STATUS_NONE
        prefs.voice.voiceTrialStart = 0L
        prefs.voice.voiceTrialExpiry = 0L
        prefs.voice.voiceLicenseEmail = ""
        prefs.voice.voiceLicenseLastCheck = 0L
        Log.i(TAG, "Voice license cleared")
    }

    /**
     * Clear all stored license data (for testing or logout).
     */
    fun clearStoredLicense() {
        licensePrefs.edit().clear().apply()
        prefs.voice.voiceLicenseStatus = STATUS_NONE
        Log.i(TAG, "Stored license cleared, status reset to NONE")
    }

    /**
     * Get stored license email.
     */
    fun getStoredLicenseEmail(): String {
        return licensePrefs.getString(KEY_LICENSE_EMAIL, "") ?: ""
    }

    /**
     * Get trial days remaining (for countdown display).
     */
    fun getTrialDaysRemaining(): Int {
        val trialStart = prefs.voice.voiceTrialStart
        if (trialStart == 0L) return 0

        val remaining = calculateTrialRemaining(trialStart)
        return if (remaining > 0) {
            ((remaining + 86400000 - 1) / 86400000).toInt()
        } else {
            0
        }
    }

    /**
     * Check if wizard should show activate key option.
     * True while in trial, after trial expiry, or with no license at all.
     */
    fun shouldShowActivatePrompt(): Boolean {
        return when (getLicenseStatus().status) {
            LicenseStatus.Status.TRIAL_ACTIVE,
            LicenseStatus.Status.TRIAL_EXPIRED,
            LicenseStatus.Status.NONE -> true
            else -> false
        }
    }

    /**
     * Mark voice entitlement from a live cloud subscription.
     * Does NOT start the 30-day app trial — the subscription IS the access.
     */
    fun markEntitledBySubscription() {
        if (prefs.voice.voiceLicenseStatus != STATUS_ACTIVE) {
            prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
        }
        // Refresh the check timestamp so the 7-day re-validation window restarts.
        prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()
        Log.i(TAG, "Voice entitled via Hearth Cloud subscription (no trial)")
    }

    // ============================================================
    // Server Recovery Methods
    // ============================================================

    /**
     * Result of recovering license from server.
     */
    data class RecoverLicenseResult(
        val success: Boolean,
        val hasLicense: Boolean = false,
        val licenseKey: String? = null,
        val message: String = "",
        val error: String? = null
    )

    /**
     * Attempt to recover license key from server.
     *
     * Sends the device ID, short device ID and stable device ID; if the server
     * has no license, tries to adopt a household license.
     */
    suspend fun recoverLicenseFromServer(): RecoverLicenseResult {
        val deviceId = getDeviceId()
        val shortId = getShortDeviceId()
        val stableDeviceId = getStableDeviceId()
    val serverResult = serverClient.recoverLicenseFromServer(deviceId, shortId, stableDeviceId)
    val recoveredKey = serverResult.licenseKey

        if (!serverResult.success || !serverResult.hasLicense || recoveredKey.isNullOrEmpty()) {
            // Tier 2 household recovery: try to adopt a sibling's seed on the
            // same HA account.
            val adopted = tryAdoptHouseholdLicense()
            if (adopted != null) {
                return RecoverLicenseResult(
                    success = true,
                    hasLicense = true,
                    licenseKey = adopted,
                    message = "Adopted household license"
                )
            }
            return RecoverLicenseResult(
                success = serverResult.success,
                hasLicense = serverResult.hasLicense,
                licenseKey = serverResult.licenseKey,
                message = serverResult.message,
                error = serverResult.error
            )
        }

        // Apply original device ID if stable-ID recovery matched
        applyOriginalDeviceIdIfDifferent(serverResult.originalDeviceId, serverResult.matchedViaStable)

        // Store recovered license
        storeLicenseKey(recoveredKey)
        prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
        prefs.voice.voiceLicenseDerived = serverResult.isDerived
        prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()

        // Only publish seed for existing (non-derived) keys
        if (!serverResult.isDerived) {
            publishSeedIfEligible(recoveredKey)
        }

        return RecoverLicenseResult(
            success = true,
            hasLicense = true,
            licenseKey = serverResult.licenseKey,
            message = serverResult.message,
            error = serverResult.error
        )
    }

    // ============================================================
    // Household (second-tier) recovery
    // ============================================================

    /**
     * Try to derive a household-scoped license for this device using the
     * HA access token. Returns the derived license key on success, null
     * on any failure (no HA credentials, no household seed, server error).
     */
    private suspend fun tryAdoptHouseholdLicense(): String? {
        val haOrigin = prefs.connection.haOrigin ?: return null
        val haToken = prefs.connection.haAccessToken
        if (haOrigin.isBlank() || haToken.isBlank()) return null

        val managed = householdClient.getHouseholdSeed(haOrigin, haToken) ?: return null
        val derived = serverClient.deriveHouseholdLicense(
            managed.seedDeviceId,
            managed.seedLicenseKey,
            managed.householdId,
            getDeviceId(),
            getStableDeviceId()
        )
        if (!derived.success || derived.licenseKey.isNullOrEmpty()) return null

        // Store as a standard license, marked as household-derived.
        storeLicenseKey(derived.licenseKey)
        prefs.voice.voiceLicenseStatus = STATUS_ACTIVE
        prefs.voice.voiceLicenseDerived = true
        prefs.voice.voiceLicenseLastCheck = System.currentTimeMillis()

        Log.i(TAG, "✅ Adopted household voice license for this device")
        return derived.licenseKey
    }

    /**
     * Attempt to recover trial info from server.
     *
     * Sends the device ID, short device ID and stable device ID.
     */
    suspend fun recoverTrialFromServer(): StartTrialResult {
        val deviceId = getDeviceId()
        val shortId = getShortDeviceId()
        val stableDeviceId = getStableDeviceId()

        val recoverResult = serverClient.recoverTrialFromServer(deviceId, shortId, stableDeviceId)

        if (recoverResult.success && !recoverResult.isNewTrial && recoverResult.trialStartedAt > 0) {
            // Had a trial before - restore info
            // Apply original device ID if stable-ID recovery matched
            applyOriginalDeviceIdIfDifferent(recoverResult.originalDeviceId, recoverResult.matchedViaStable)

            prefs.voice.voiceTrialStart = recoverResult.trialStartedAt
            prefs.voice.voiceTrialExpiry = recoverResult.trialExpiresAt
            prefs.voice.voiceLicenseStatus = if (recoverResult.isExpired) {
                STATUS_EXPIRED
            } else {
                STATUS_TRIAL
            }
        }

        return StartTrialResult(
            success = recoverResult.success,
            isNewTrial = recoverResult.isNewTrial,
            isExpired = recoverResult.isExpired,
            trialStartedAt = recoverResult.trialStartedAt,
            trialExpiresAt = recoverResult.trialExpiresAt,
            message = recoverResult.message,
            error = recoverResult.error
        )
    }

    /**
     * Get detailed status message for debugging.
     */
    fun getStatusMessage(): String {
        return getLicenseStatus().message
    }

    // ============================================================
    // Debug/Testing
    // ============================================================

    /**
     * Get debug info for troubleshooting.
     */
    fun getDebugInfo(): String = buildString {
        appendLine("=== Voice License Debug ===")
        appendLine("Device ID: ${getDeviceId()}")
        appendLine("Short Device ID: ${getShortDeviceId()}")
        appendLine("License Status: ${prefs.voice.voiceLicenseStatus}")
        appendLine("Trial Start: ${prefs.voice.voiceTrialStart}")
        appendLine("Trial Expiry: ${prefs.voice.voiceTrialExpiry}")
        appendLine("Has Stored License: ${hasValidStoredLicense()}")
        appendLine("Stored Email: ${getStoredLicenseEmail()}")
        appendLine("Device ID Changed: ${hasDeviceIdChanged()}")
        appendLine("Expected Key: ${generateExpectedKey(getDeviceId())}")
        appendLine("Purchase URL: ${getPurchaseUrl()}")
    }

    /**
     * Get the purchase URL for this device.
     * Uses the short stable device ID as identifier.
     */
    fun getPurchaseUrl(): String {
        return "https://hearth.example/voice-license?device=${getShortStableId()}"
    }

    /**
     * Get recovery URL.
     */
    fun getRecoveryUrl(): String {
        return "https://hearth.example/voice-recovery"
    }
}
