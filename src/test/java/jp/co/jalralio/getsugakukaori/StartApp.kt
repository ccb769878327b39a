/*
 * Drives the app's first launch under Robolectric with native graphics. A launcher intent opens
 * the top screen, which hands over to registration when the store is empty. The test then fills in
 * a name and birthday and taps register. It follows the started intent to a new top screen and
 * saves a PNG render of both screens.
 */
package jp.co.jalralio.getsugakukaori

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import jp.co.jalralio.getsugakukaori.activity.RegisterActivity
import jp.co.jalralio.getsugakukaori.activity.TopActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches the app as Android launches its launcher, with the content server stand-in,
 * registers a profile on the first screen and writes each screen to target/start-*.png. Not in the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Idles the main looper first so that queued layout and posted work have run before the
     * window's root view is drawn into a bitmap of its size.
     */
    private fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/start-$name.png")
    }

    @Test
    fun start() {
        TestSupport.reset()
        val launch = TestSupport.context.packageManager.getLaunchIntentForPackage(TestSupport.context.packageName)!!
        val top = Robolectric.buildActivity(TopActivity::class.java, launch).setup().get()
        // The top screen finds no profile and starts registration, and its queued intent opens
        // that screen.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(top).nextStartedActivity).setup().get()
        register.findViewById<EditText>(R.id.fullName).setText("月野 花子")
        register.findViewById<EditText>(R.id.birthday).setText("19900102")
        screenshot(register, "register")
        register.findViewById<Button>(R.id.registerButton).performClick()
        val next: Intent = shadowOf(register).nextStartedActivity
        val newTop = Robolectric.buildActivity(TopActivity::class.java, next).setup().get()
        // The menu button gets its click listener only once the server's answers reach the main
        // looper, so the test waits for it before capturing.
        TestSupport.await { shadowOf(newTop.findViewById<Button>(R.id.topTarotSelectedMenu)).onClickListener != null }
        screenshot(newTop, "top")
    }
}
