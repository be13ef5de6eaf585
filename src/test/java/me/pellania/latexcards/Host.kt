package me.pellania.latexcards

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.squareup.picasso.PicassoProvider
import me.pellania.latexcards.models.SingletonHolder
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StorageService
import me.pellania.latexcards.services.UserService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part that Robolectric leaves undone: a new install (the app's singletons and
 * settings start empty, as Robolectric keeps static state between tests), the providers that the
 * manifest declares (the start-up one starts WorkManager; Picasso's hands Picasso its context),
 * and running the main looper while answers come from other threads.
 */
object Host {

    private val creators = mutableMapOf<Any, Any?>()

    fun start() {
        listOf(DatabaseService, StorageService, UserService).forEach { holder ->
            val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
            creators.getOrPut(holder) { creator.get(holder) }
            creator.set(holder, creators[holder])
            (instance.get(holder) as? DatabaseService)?.close()
            instance.set(holder, null)
        }
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Robolectric keeps the cached settings too; the services start on this test's application
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("latexcards", Context.MODE_PRIVATE).edit().clear().commit()
        DatabaseService.getInstance(app)
        StorageService.getInstance(app)
        UserService.getInstance(app)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "me.pellania.latexcards.androidx-startup")
        Robolectric.setupContentProvider(PicassoProvider::class.java, "me.pellania.latexcards.com.squareup.picasso")
    }

    /** Runs the main looper until the condition holds, for at most about this many milliseconds. */
    fun runUntil(millis: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return false
    }

    fun runFor(millis: Long) {
        runUntil(millis) { false }
    }

    /** The texts of the visible views, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Draws the screen at 720 x 1280 pixels into a PNG file. */
    fun screenshot(root: View, file: String) {
        root.measure(
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
