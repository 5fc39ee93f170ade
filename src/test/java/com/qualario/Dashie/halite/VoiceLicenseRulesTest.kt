package com.qualario.Dashie.halite

import com.qualario.Dashie.halite.VoiceLicenseManager.LicenseStatus.Status
import com.qualario.Dashie.halite.license.LicenseServerClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Licence rules: status, trial arithmetic, the client's refusal mapping and the key format. */
@RunWith(RobolectricTestRunner::class)
class VoiceLicenseRulesTest : LicensingStandInCase() {
    private lateinit var voice: HalitePreferences.Voice
    private lateinit var m: VoiceLicenseManager

    /**
     * A new preferences object and manager for each test, both built on the Robolectric
     * application.
     */
    @Before fun setUp() {
        val prefs = HalitePreferences(RuntimeEnvironment.getApplication())
        voice = prefs.voice
        m = VoiceLicenseManager(RuntimeEnvironment.getApplication(), prefs)
    }

    /**
     * The fields are written before getLicenseStatus reads them; an expiry of 0 is passed whenever
     * a case has no server expiry.
     */
    private fun status(start: Long, stored: String = "trial", expiry: Long = 0): VoiceLicenseManager.LicenseStatus {
        voice.voiceTrialStart = start
        voice.voiceTrialExpiry = expiry
        voice.voiceLicenseStatus = stored
        return m.getLicenseStatus()
    }

    /** Status from stored state: none, trial, expired (persisted), active, and NEEDS_CHECK after 7 days. */
    @Test fun licenseStatusRules() {
        assertEquals(Status.NONE, status(0, "none").status)
        assertEquals(Status.TRIAL_ACTIVE, status(now()).status)
        // A trial started 31 days ago is expired, and the manager writes "expired" back to the
        // stored status, as the next line checks.
        assertEquals(Status.TRIAL_EXPIRED, status(now() - 31 * day).status)
        assertEquals("expired", voice.voiceLicenseStatus)
        assertEquals(Status.TRIAL_EXPIRED, status(now(), "expired").status)
        // An active licence last checked 6 days ago stays ACTIVE, while one checked 8 days ago
        // becomes NEEDS_CHECK, and voice is then not allowed.
        voice.voiceLicenseLastCheck = now() - 6 * day
        assertEquals(Status.ACTIVE, status(0, "active").status)
        voice.voiceLicenseLastCheck = now() - 8 * day
        assertEquals(Status.NEEDS_CHECK, status(0, "active").status)
        assertFalse(m.isVoiceAllowed())
    }

    /** Time left in days, hours/minutes under a day; 30-day local expiry; a server expiry wins over the local one. */
    @Test fun trialTimeLeftAndExpiry() {
        assertEquals("Trial: 30 days remaining", status(now()).message)
        assertEquals(30, m.getTrialDaysRemaining())
        // A server expiry 5h30m30s ahead wins over a local start 31 days old; the extra 30 s keeps
        // the minute count at 30 even after a few milliseconds pass.
        assertEquals("Trial: 5h 30m remaining", status(now() - 31 * day, expiry = now() + 330 * min + 30_000).message)
        // A start 30 days minus 45m30s ago leaves 45m30s, which is shown as 45m.
        assertEquals("Trial: 45m remaining", status(now() - 30 * day + 45 * min + 30_000).message)
        assertEquals(Status.TRIAL_ACTIVE, status(now() - 30 * day + min).status)
        // One second past the 30-day local limit is already expired.
        assertEquals(Status.TRIAL_EXPIRED, status(now() - 30 * day - 1000).status)
        // A past server expiry ends even a trial started now, and the days remaining then read 0.
        assertEquals(Status.TRIAL_EXPIRED, status(now(), expiry = now() - 1000).status)
        assertEquals(0, m.getTrialDaysRemaining())
    }

    /** A refusal gives success=false with the server's error and message; no server gives "network_error". */
    @Test fun clientMapsRefusalAndNoServer() = runBlocking<Unit> {
        val c = LicenseServerClient()
        val l = c.validateKeyOnServer("dev", "ABC123", "stable")
        assertEquals(listOf(false, "refused", "License server refused the request"), listOf(l.success, l.error, l.message))
        val t = c.startTrialOnServer("dev", null, false, 0, "stable")
        assertEquals(listOf(false, "refused", "License server refused the request"), listOf(t.success, t.error, t.message))
        server.stop()
        assertEquals("network_error", c.recoverLicenseFromServer("dev", "d", "stable").error)
        assertEquals("network_error", c.recoverTrialFromServer("dev", "d", "stable").error)
    }

    /** Keys that are not 6 letters/digits are refused locally; a trimmed 6-character key goes to the server. */
    @Test fun activateLicenseKeyFormatRule() = runBlocking<Unit> {
        // Five characters, a symbol, and " abcd ", which is six characters only before trimming,
        // all fail the format check, so trimming comes before the length test.
        for (key in listOf("ABC12", "ABC12!", " abcd ")) {
            val r = m.activateLicenseKey(key)
            assertFalse(r.success)
            assertTrue(r.message.startsWith("Invalid key format"))
        }
        assertTrue(server.requests.isEmpty())
        // " abc123 " trims to six lowercase characters and is sent as one validate request; the
        // refusal leaves the status at NONE.
        assertEquals("License server refused the request", m.activateLicenseKey(" abc123 ").message)
        assertEquals(listOf("POST /license/validate"), server.requests)
        assertEquals(Status.NONE, m.getLicenseStatus().status)
    }
}
