package com.qualario.Dashie.halite.voice

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Client for GET/POST /api/dashie/voice/license on the HA integration.
 *
 * Reads and publishes the household's shared voice license seed
 * (seed device id and license key).
 *
 * Requests go directly to the user's HA, authenticated with the bearer
 * token the panel already holds.
 */
class HouseholdLicenseClient {

    companion object {
        private const val TAG = "HouseholdLicense"
        private const val LICENSE_PATH = "/api/dashie/voice/license"
        private const val TIMEOUT_MS = 5_000L
    }

    /**
     * householdId is "" when the response omits household_id.
     */
    data class HouseholdSeed(
        val seedDeviceId: String,
        val seedLicenseKey: String,
        val householdId: String
    )

    /**
     * Connect and read each get 5 s, so one call can wait longer than 5 s overall.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Fetches the stored seed. Returns null if the request is unsuccessful,
     * the body is empty, the seed fields are missing, or on any error.
     */
    suspend fun getHouseholdSeed(haUrl: String, haToken: String): HouseholdSeed? {
        /**
         * Blank inputs return null without making a request.
         */
        if (haUrl.isBlank() || haToken.isBlank()) return null
        /**
         * execute() blocks the thread, so the call runs on the IO dispatcher.
         */
        return withContext(Dispatchers.IO) {
            try {
                val url = haUrl.trimEnd('/') + LICENSE_PATH
                val request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer $haToken")
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    if (!response.isSuccessful || body.isNullOrEmpty()) null
                    else {
                        // A non-JSON body throws here and is caught below, so it returns null like
                        // any other failure.
                        val json = JSONObject(body)
                        val did = json.optString("seed_device_id", "")
                        val lk = json.optString("seed_license_key", "")
                        // Both seed fields are required, and optString maps a missing key to "",
                        // so an absent or empty value yields null. household_id alone may be
                        // empty.
                        if (did.isEmpty() || lk.isEmpty()) null
                        else HouseholdSeed(
                            seedDeviceId = did,
                            seedLicenseKey = lk,
                            householdId = json.optString("household_id", "")
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "getHouseholdSeed failed: ${e.message}")
                null
            }
        }
    }

    /** Publishes a seed. Returns true on a successful response, false for any failure. */
    suspend fun publishSeed(
        haUrl: String,
        haToken: String,
        deviceId: String,
        licenseKey: String
    ): Boolean {
        if (haUrl.isBlank() || haToken.isBlank() ||
            deviceId.isBlank() || licenseKey.isBlank()) return false
        return withContext(Dispatchers.IO) {
            try {
                val url = haUrl.trimEnd('/') + LICENSE_PATH
                val json = JSONObject().apply {
                    put("device_id", deviceId)
                    put("license_key", licenseKey)
                }
                val body = json.toString()
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer $haToken")
                    .post(body)
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.i(TAG, "Published household seed (device=${deviceId})")
                    }
                    // A non-2xx status returns false without throwing.
                    response.isSuccessful
                }
            } catch (e: Exception) {
                Log.w(TAG, "publishSeed failed: ${e.message}")
                false
            }
        }
    }
}
