package com.qualario.Dashie.halite

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.HomeServerStandIn
import stubs.LicenseServerStandIn
import java.io.File

/**
 * The start command (README): runs the stand-in servers on this machine, starts MainActivity,
 * opens the sidebar from its menu button with two sections expanded and saves a screenshot to target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val licenseServer = LicenseServerStandIn().apply { start() }
        val homeServer = HomeServerStandIn("launch-token").apply { start() }
        System.setProperty("halite.license.url", licenseServer.url)
        println("Licence server stand-in: ${licenseServer.url}, home server stand-in: ${homeServer.url}")

        val activity = launch()
        activity.tap(R.id.buttonMenu)
        activity.sectionManager.expandSection("audio")
        activity.sectionManager.expandSection("screen")
        idle(1000)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/launch.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")

        homeServer.stop()
        licenseServer.stop()
    }
}
