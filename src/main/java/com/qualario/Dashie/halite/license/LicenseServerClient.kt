/*
 * Covers license validation and recovery, household derivation, trial start and recovery, and
 * purchase status. Each public call only names a path, builds its field map, and picks the failure
 * builder and JSON reader for its result type. All of them go through post, which moves the
 * blocking HTTP work onto the IO dispatcher, so any coroutine may call them. The one OkHttp client
 * is shared by every call. The base URL is looked up again on each request, so a changed system
 * property takes effect on the next call.
 */
package com.qualario.Dashie.halite.license

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the voice license server.
 *
 * Each call POSTs a JSON body (snake_case fields) to `<base URL>/<path>`.
 * The base URL is read on every call from the `halite.license.url` system
 * property, defaulting to [DEFAULT_BASE_URL].
 *
 * A 2xx answer is read field by field; a refusal (non-2xx) gives
 * success=false with the body's error/message; no answer at all gives
 * error "network_error"; anything else gives error "invalid_response".
 */
class LicenseServerClient {

    companion object {
        private const val TAG = "LicenseServer"
        /**
         * Public so outside code can set the property; baseUrl reads it on every request, not
         * once.
         */
        const val URL_PROPERTY = "halite.license.url"

        /** Reserved .example host: never answers, so no fixed server is called by default. */
        const val DEFAULT_BASE_URL = "https://hearth.example/api/voice"
        /**
         * Used separately as the connect, read and write timeout, 10 s each, so it does not cap
         * the total time of a call.
         */
        private const val TIMEOUT_MS = 10_000L
        /**
         * Content type sent with every request body.
         */
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /** Result of the license and purchase calls. */
    data class LicenseResult(
        val success: Boolean,
        val message: String = "",
        val error: String? = null,
        val hasLicense: Boolean = false,
        val licenseKey: String? = null,
        val originalDeviceId: String? = null,
        val matchedViaStable: Boolean = false,
        val isDerived: Boolean = false,
        val purchaseFound: Boolean = false
    )

    /** Result of the trial calls. */
    data class TrialResult(
        val success: Boolean,
        val isNewTrial: Boolean = false,
        val isExpired: Boolean = false,
        val trialStartedAt: Long = 0L,
        val trialExpiresAt: Long = 0L,
        val originalDeviceId: String? = null,
        val matchedViaStable: Boolean = false,
        val message: String = "",
        val error: String? = null
    )

    /**
     * Built once per instance and reused by every call, so its connections and threads are shared.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * The current and stable device ids both go out with the key; a 2xx body maps through
     * toLicense, any other outcome through licenseFailure.
     */
    suspend fun validateKeyOnServer(deviceId: String, key: String, stableDeviceId: String): LicenseResult =
        post("license/validate",
            mapOf("device_id" to deviceId, "license_key" to key, "stable_device_id" to stableDeviceId),
            ::licenseFailure) { it.toLicense() }

    /**
     * Same pattern as validation, but the server looks the license up by short id instead of by
     * key.
     */
    suspend fun recoverLicenseFromServer(deviceId: String, shortId: String, stableDeviceId: String): LicenseResult =
        post("license/recover",
            mapOf("device_id" to deviceId, "short_id" to shortId, "stable_device_id" to stableDeviceId),
            ::licenseFailure) { it.toLicense() }

    /**
     * Sends the seed device's id and key with the household id and this device's ids; the answer's
     * isDerived flag comes from the body.
     */
    suspend fun deriveHouseholdLicense(
        seedDeviceId: String,
        seedLicenseKey: String,
        householdId: String,
        deviceId: String,
        stableDeviceId: String
    ): LicenseResult =
        post("license/derive",
            mapOf(
                "seed_device_id" to seedDeviceId,
                "seed_license_key" to seedLicenseKey,
                "household_id" to householdId,
                "device_id" to deviceId,
                "stable_device_id" to stableDeviceId
            ),
            ::licenseFailure) { it.toLicense() }

    /**
     * Trial counterpart of license recovery, mapped into TrialResult.
     */
    suspend fun recoverTrialFromServer(deviceId: String, shortId: String, stableDeviceId: String): TrialResult =
        post("trial/recover",
            mapOf("device_id" to deviceId, "short_id" to shortId, "stable_device_id" to stableDeviceId),
            ::trialFailure) { it.toTrial() }

    /**
     * The map keeps value types, so ignore_device_id_change goes out as a JSON boolean and
     * offline_trial_started_at as a JSON number.
     */
    suspend fun startTrialOnServer(
        deviceId: String,
        emailHint: String?,
        ignoreDeviceIdChange: Boolean,
        offlineTrialStartedAt: Long,
        stableDeviceId: String
    ): TrialResult =
        post("trial/start",
            mapOf(
                "device_id" to deviceId,
                "email_hint" to emailHint,
                "ignore_device_id_change" to ignoreDeviceIdChange,
                "offline_trial_started_at" to offlineTrialStartedAt,
                "stable_device_id" to stableDeviceId
            ),
            ::trialFailure) { it.toTrial() }

    /**
     * Only the device id and short stable id are sent; purchaseFound in the result is read from
     * the body.
     */
    suspend fun checkPurchaseStatus(deviceId: String, shortStableId: String): LicenseResult =
        post("purchase/status",
            mapOf("device_id" to deviceId, "short_stable_id" to shortStableId),
            ::licenseFailure) { it.toLicense() }

    private fun baseUrl(): String =
        System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: DEFAULT_BASE_URL

    /**
     * POSTs [fields] to [path]; [read] maps a 2xx JSON body, [fail] builds the
     * failure result from (error, message).
     */
    private suspend fun <T> post(
        path: String,
        fields: Map<String, Any?>,
        fail: (String, String) -> T,
        read: (JSONObject) -> T
    ): T = withContext(Dispatchers.IO) {
        // Building the request is inside the try, so a malformed URL from the property throws
        // IllegalArgumentException and ends as "invalid_response".
        try {
            val request = Request.Builder()
                .url("${baseUrl()}/$path")
                .post(JSONObject(fields).toString().toRequestBody(JSON_TYPE))
                .build()
            // use closes the response even when read or fail throws.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // isSuccessful is any code from 200 to 299. A 2xx body with "success": false, or
                // with no success field, still gives success=false.
                if (response.isSuccessful) {
                    // An empty or non-JSON 2xx body throws JSONException, which is not an
                    // IOException and so lands in the generic catch.
                    read(JSONObject(text))
                } else {
                    // Error pages are often not JSON, so an empty object stands in and the HTTP
                    // code still yields a failure.
                    val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                    Log.w(TAG, "$path refused: HTTP ${response.code}")
                    // Example: 403 with {"error":"revoked"} gives error "revoked"; 503 with an
                    // HTML page gives "http_503" and message "".
                    fail(json.str("error") ?: "http_${response.code}", json.str("message") ?: "")
                }
            }
        } catch (e: IOException) {
            // Catches timeouts, DNS and connection failures, and a body read that breaks midway.
            // It must come before the Exception catch, or these would be reported as
            // "invalid_response".
            Log.w(TAG, "$path: no answer from license server: ${e.message}")
            fail("network_error", "Could not reach license server")
        } catch (e: Exception) {
            // Reached by JSON parse errors and bad URLs.
            Log.w(TAG, "$path: invalid response: ${e.message}")
            fail("invalid_response", "Invalid response from license server")
        }
    }

    /**
     * Only success, message and error are set; every license flag keeps its default.
     */
    private fun licenseFailure(error: String, message: String) =
        LicenseResult(success = false, message = message, error = error)

    /**
     * Trial times stay 0 and flags false in a failure.
     */
    private fun trialFailure(error: String, message: String) =
        TrialResult(success = false, message = message, error = error)

    /** String field, or null when absent or JSON null. */
    private fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

    /**
     * Missing booleans read as false, missing strings as null, and a missing message as "".
     */
    private fun JSONObject.toLicense() = LicenseResult(
        success = optBoolean("success"),
        message = str("message") ?: "",
        error = str("error"),
        hasLicense = optBoolean("has_license"),
        licenseKey = str("license_key"),
        originalDeviceId = str("original_device_id"),
        matchedViaStable = optBoolean("matched_via_stable"),
        isDerived = optBoolean("is_derived"),
        purchaseFound = optBoolean("purchase_found")
    )

    /**
     * Missing times read as 0; optLong also accepts a number sent as a string.
     */
    private fun JSONObject.toTrial() = TrialResult(
        success = optBoolean("success"),
        isNewTrial = optBoolean("is_new_trial"),
        isExpired = optBoolean("is_expired"),
        trialStartedAt = optLong("trial_started_at"),
        trialExpiresAt = optLong("trial_expires_at"),
        originalDeviceId = str("original_device_id"),
        matchedViaStable = optBoolean("matched_via_stable"),
        message = str("message") ?: "",
        error = str("error")
    )
}
