/*
 * Starts MainActivity under Robolectric on a 360 by 640 dp xhdpi screen with native graphics, lets
 * the main looper run for one second, then draws the window's decor view into a bitmap and saves
 * it as a PNG. The file path is printed so the image can be opened after the run.
 */
package com.lanlano.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as Android would (MainActivity) and saves the screen to target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val view = controller.get().window.decorView
            // The bitmap takes the decor view's pixel size; at xhdpi, 360 by 640 dp is 720 by 1280
            // px.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshot.png")
            // PNG is lossless, so the quality argument 100 has no effect.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}
