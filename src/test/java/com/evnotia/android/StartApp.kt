package com.evnotia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evnotia.stubs.ApiStub
import com.evnotia.stubs.RelayStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-ins, points the app at them, launches MainActivity
 * through the manifest's EvnoTiaApp and, until the screen settles, prints the texts of each screen
 * it shows and writes a PNG of it to target/screens. Not part of `mvn test` (not named *Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val api = ApiStub().start()
        val relays = RelayStub().start()
        System.setProperty("evnotia.apiUrl", api.baseUrl)
        System.setProperty("evnotia.pingHost", "127.0.0.1")
        System.setProperty("evnotia.baselineHost", "127.0.0.1")
        val dir = File("target/screens").apply { deleteRecursively(); mkdirs() }
        val screen = AppScreen()
        var shown = emptyList<String>()
        var seen = emptyList<String>()
        // A screen counts as settled once its texts stay unchanged for 600 ms.
        var stableSince = System.currentTimeMillis()
        // Capture stops after 30 s at most, even if the screen keeps changing.
        val end = System.currentTimeMillis() + 30_000
        var count = 0
        while (System.currentTimeMillis() < end) {
            screen.idle()
            val texts = screen.texts().filter { it.isNotBlank() }
            // Any change restarts the settle timer.
            if (texts != seen) {
                seen = texts
                stableSince = System.currentTimeMillis()
            } else if (texts.isNotEmpty() && texts != shown && System.currentTimeMillis() - stableSince > 600) {
                shown = texts
                val png = File(dir, "screen-${++count}.png")
                screenshot(screen, png)
                println("== screen $count (${png.path})")
                texts.forEach { println("   $it") }
            } else if (shown == texts && System.currentTimeMillis() - stableSince > 4_000) {
                break
            }
            Thread.sleep(20)
        }
        screen.close()
        relays.stop()
        api.stop()
    }

    private fun screenshot(screen: AppScreen, file: File) {
        val view = screen.activity.window.decorView
        // Drawing into a bitmap needs the NATIVE graphics mode set on the class; the size is the
        // decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
