// THE START (host's part, not app code): Robolectric stands in for the phone that starts MEU.
// It does what the phone and this machine would do, and no more: runs the MEU cloud replacement,
// holds the Keystore stand-in as the phone's process would, starts WorkManager through
// androidx.startup's InitializationProvider as the phone does, points the `cloud_url` setting at
// this machine, launches the real MainActivity, runs the main looper until the launch seal has
// finished and saves what the screen shows as target/screen.png (onboarding on a first start).
// Run (from the project root; not a *Test, so a plain `mvn test` leaves it out):
//   mvn -q -B test -Dtest=MeuPhoneStart -Dmeu.testIncludes='none/**' -Dsurefire.failIfNoSpecifiedTests=false
package com.milezo.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.view.WindowCompat
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.milezo.app.MainActivity
import com.milezo.app.data.MeuDatabase
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MeuPhoneStart {
    @Test
    fun start() {
        val cloud = MeuCloudServer.start()
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.milezo.app.androidx-startup")
        MeuDatabase(ApplicationProvider.getApplicationContext()).use { it.setSetting("cloud_url", cloud.url) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.window.decorView
        // The seal is over when MeuAppRoot turns the status bar icons dark (cream theme); then its
        // fade-out runs.
        val bars = WindowCompat.getInsetsController(activity.window, view)
        val deadline = System.currentTimeMillis() + 30_000
        while (!bars.isAppearanceLightStatusBars && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(4)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MEU started (launch seal finished: ${bars.isAppearanceLightStatusBars}); screen saved to ${png.absolutePath}")
        cloud.close()
    }
}
