/*
 * Native graphics mode makes Canvas drawing produce real pixels, so the saved PNG shows the screen
 * as rendered.
 */
package global.cloudcoin.qmail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the host builds MainActivity through the manifest's QmailApp, lets
 * it settle and writes what it shows to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // setup takes the activity from creation to a resumed, visible state, and use closes the
        // controller when the block ends.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
            // By this point the loop has given twenty rounds of 100 ms looper time plus 20 ms real
            // sleeps for composition and background loads to finish.
            val root = controller.get().window.decorView
            // createBitmap rejects a zero width or height, so a view that was never laid out fails
            // here with a plain assertion instead.
            assertTrue(root.width > 0 && root.height > 0)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("start: ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
        }
    }
}
