package me.pellania.latexcards

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import me.pellania.latexcards.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The app's start here, not a test: launches MainActivity in Robolectric, its Android host on this
 * machine (with -Dlink=<url> as the intent's data, if given), prints the texts the screen shows and
 * writes target/screenshot.png. The README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {

    @Test
    fun launch() {
        Host.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("link")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Host.runFor(2000)
        // A link may open another screen: show that one
        shadowOf(activity).peekNextStartedActivity()?.let { next ->
            val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, next).setup().get()
            Host.runFor(1000)
        }
        val root = activity.window.decorView
        println("== ${activity.title}")
        Host.texts(root).forEach { println(it) }
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it") }
        Host.screenshot(root, "target/screenshot.png")
    }

}
