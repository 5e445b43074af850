/*
 * Checks that a cold start with no saved session lands on the login screen. It then draws the
 * window's decor view into an ARGB bitmap and writes it as a PNG under target. The native graphics
 * mode is what makes that drawing produce real pixels.
 */
package br.tv.cdn.nvr

import android.graphics.Bitmap
import android.graphics.Canvas
import br.com.francanetrc.nuv.mobile1.R
import br.tv.cdn.nvr.auth.LoginFragment
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start command (see README): the stand-in, then MainActivity, and a PNG of its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun startsOnTheLoginScreenWithoutASession() {
        AppTest.startBackend()
        val activity = AppTest.launch().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.nav_container) is LoginFragment)
        val root = activity.window.decorView
        // The bitmap takes the decor view's size as it stands after launch ran the activity
        // through setup.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
