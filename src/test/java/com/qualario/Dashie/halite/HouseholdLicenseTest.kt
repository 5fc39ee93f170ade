package com.qualario.Dashie.halite

import android.widget.Button
import android.widget.Switch
import com.qualario.Dashie.halite.VoiceLicenseManager.LicenseStatus
import com.qualario.Dashie.halite.license.LicenseServerClient
import com.qualario.Dashie.halite.voice.HouseholdLicenseClient
import com.qualario.Dashie.halite.voice.HouseholdLicenseClient.HouseholdSeed
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.HomeServerStandIn
import stubs.LicenseServerStandIn
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/** Household licence: HouseholdLicenseClient on the home stand-in (job 28), seed adoption and publishing (job 27). */
@RunWith(RobolectricTestRunner::class)
class HouseholdLicenseTest {
    private val lic = LicenseServerStandIn()
    private val home = HomeServerStandIn("tok")
    private val client = HouseholdLicenseClient()
    /**
     * Port 0 lets the system pick a free port, and rawUrl reads it back once the server is bound.
     */
    private val raw = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val rawUrl get() = "http://127.0.0.1:${raw.address.port}"
    private val hits = AtomicInteger()
    /**
     * Volatile because the server thread reads what the test thread writes.
     */
    @Volatile private var body = ""
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val p by lazy { HalitePreferences(ctx) }
    private val m by lazy { VoiceLicenseManager(ctx, p) }

    @Before fun up() {
        lic.start(); home.start()
        System.setProperty(LicenseServerClient.URL_PROPERTY, lic.url)
        // Every path answers 200 with the current body, so the client's parsing is tested apart
        // from any routing.
        raw.createContext("/") { e ->
            hits.incrementAndGet()
            val b = body.toByteArray()
            e.sendResponseHeaders(200, b.size.toLong()); e.responseBody.write(b); e.close()
        }
        raw.start()
    }

    @After fun down() {
        lic.stop(); home.stop(); raw.stop(0)
        System.clearProperty(LicenseServerClient.URL_PROPERTY)
    }

    private fun get(url: String = home.url, t: String = "tok") = runBlocking { client.getHouseholdSeed(url, t) }
    private fun pub(url: String = home.url, t: String = "tok", d: String = "DEV", k: String = "seed-key") =
        runBlocking { client.publishSeed(url, t, d, k) }
    private fun derives() = lic.requests.count { it.endsWith("/license/derive") }

    /** Job 28: a published seed reads back with the household id. */
    @Test fun publishThenGet() {
        assertTrue(pub("${home.url}/"))
        assertEquals(HouseholdSeed("DEV", "seed-key", home.householdId), get("${home.url}/"))
    }

    /** Blank inputs send nothing; wrong token, non-JSON or seedless bodies fail; household_id may be absent. */
    @Test fun clientFailures() {
        body = """{"seed_device_id":"D","seed_license_key":"K"}"""
        assertNull(get(" ")); assertFalse(pub(" "))
        assertNull(get(rawUrl, " "))
        assertFalse(pub(rawUrl, " ") || pub(rawUrl, d = " ") || pub(rawUrl, k = " "))
        // None of the blank-input calls above sent a request to the raw server.
        assertEquals(0, hits.get())
        // A body without household_id gives an empty household id instead of a failure.
        assertEquals(HouseholdSeed("D", "K", ""), get(rawUrl))
        assertTrue(pub())
        assertFalse(pub(t = "bad")); assertNull(get(t = "bad"))
        // Non-JSON text, an empty body, and a body lacking the seed key each give null.
        for (b in listOf("not json", "", """{"seed_device_id":"D","household_id":"H"}""")) {
            body = b; assertNull(get(rawUrl))
        }
    }

    /** Job 27: with no licence the voice row reads the seed, asks for a derived licence, is refused, then checks the trial and offers activation. */
    @Test fun voiceRowTriesHouseholdAdoption() {
        val a = launch()
        a.halitePrefs.connection.haUrl = "${home.url}/lovelace/0?kiosk"
        a.halitePrefs.connection.haAccessToken = "tok"
        assertTrue(pub())
        a.tap(R.id.settingVoiceCommands)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<Button>(R.id.buttonPrimary) != null }
        assertEquals(listOf("POST /license/recover", "POST /license/derive", "POST /trial/recover"), lic.requests)
        assertEquals(LicenseStatus.Status.NONE, a.voiceLicenseManager.getLicenseStatus().status)
        assertFalse(a.halitePrefs.voice.voiceEnabled || a.findViewById<Switch>(R.id.switchVoiceCommands).isChecked)
    }

    /** Adoption asks for a derived licence only with HA URL, token and a published seed. */
    @Test fun adoptionNeedsUrlTokenAndSeed() {
        val recover = { runBlocking { m.recoverLicenseFromServer() } }
        p.connection.haUrl = home.url
        // Each of the first three calls lacks one of URL, token or published seed. None of them
        // may send a derive request.
        recover()
        p.connection.haAccessToken = "tok"
        recover()
        pub(); p.connection.haUrl = ""
        recover()
        assertEquals(0, derives())
        p.connection.haUrl = home.url
        assertFalse(recover().hasLicense)
        assertEquals(1, derives())
    }

    /** A stored own key is published as seed under the short device id; none without token or when derived. */
    @Test fun seedPublishingRules() {
        // The key is written straight into the secure preferences file that the manager reads its
        // own licence from.
        ctx.getSharedPreferences("dashie_voice_license_secure", 0).edit().putString("license_key", "kept").commit()
        val publish = { runBlocking { m.publishHouseholdSeedIfLicensed() } }
        p.connection.haUrl = "${home.url}/dash"
        publish()
        p.connection.haAccessToken = "tok"; p.voice.voiceLicenseDerived = true
        publish()
        // A licence marked as derived is not republished, even with URL and token set.
        assertNull(get())
        p.voice.voiceLicenseDerived = false
        publish()
        assertEquals(HouseholdSeed(m.getShortDeviceId(), "kept", home.householdId), get())
    }
}
