package com.norlelin.camino.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.MainActivity
import com.norlelin.camino.stubs.CaminoServerStandIn
import com.norlelin.camino.stubs.OrsStandIn
import java.io.File
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.GraphicsMode

/**
 * Starts Camino here (README): the ORS and Camino server stand-ins on 127.0.0.1:8089 and :8090, then
 * MainActivity under Robolectric, the host; writes target/screenshots/camino.png and prints the texts
 * on the screen. Not a test: run by name (-Dtest=CaminoStart).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CaminoStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The host has a network: the stand-ins answer on 127.0.0.1.
        val connectivity = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric's default connectivity shadow does not report internet, so the capability is
        // added by hand to the active network.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        // The first start ran before the capability was set. Recreating the activity lets it start
        // again with the network already reporting internet.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        // The bitmap takes the decor view's measured size, so its pixels follow the qualifier's dp
        // size at the xxhdpi density.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/screenshots/camino.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Camino screen: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        // A matcher that accepts every node, run over the unmerged tree, lists each text and icon
        // on its own, including those merged into buttons.
        rule.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  text: $it") }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  icon: $it") }
        }
    }

    companion object {
        private val ors = OrsStandIn(port = 8089)
        /**
         * Built when the companion object initialises, before the test runs. The route file path
         * is relative, so it is read from the working directory's stubs folder.
         */
        private val server = CaminoServerStandIn(port = 8090).apply {
            addAccount("moi@example.org", "secret", "Moi")
            addRoute("moi@example.org", File("stubs/data/boucle.gpx"))
        }

        @JvmStatic
        @AfterClass
        fun stop() {
            ors.close()
            server.close()
        }
    }
}
