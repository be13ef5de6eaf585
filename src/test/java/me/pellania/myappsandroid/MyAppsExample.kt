/*
 * Renders a sample screen instead of testing anything. The activity's screen is split into two
 * equal halves: the top holds MyAppPreferences in a preference fragment, and the bottom holds a
 * RecyclerView with MyAppRecyclerViewAdapter. After the fragment is committed and the main looper
 * idled, the texts in the window are printed and Host.screenshot writes an image of it.
 */
package me.pellania.myappsandroid

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.pellania.latexcards.Host
import me.pellania.myappsandroid.preferences.MyAppPreferences
import me.pellania.myappsandroid.recyclerview.MyAppRecyclerViewAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The library's example, not a test: one screen with the maker's apps as a preference category
 * (top) and as a list under a header (bottom). Prints what it shows and writes target/myapps.png.
 * The README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyAppsExample {

    /**
     * The same host as in MyAppTest: an empty screen filled by MyAppPreferences.
     */
    class Preferences : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
            MyAppPreferences().addPreferences(preferenceScreen)
        }
    }

    @Test
    fun show() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A height of 0 with weight 1 gives each of the two children half of the column's height.
        val half = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        // A generated id lets the fragment transaction target this container.
        val preferences = FrameLayout(activity).apply { id = View.generateViewId() }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = MyAppRecyclerViewAdapter()
        }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(preferences, half)
            addView(list, half)
        })
        // commitNow adds the fragment at once; idling then lets both lists lay out before anything
        // is read or drawn.
        activity.supportFragmentManager.beginTransaction().add(preferences.id, Preferences()).commitNow()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        Host.texts(root).forEach { println(it) }
        // The class's native graphics mode gives the screenshot real pixels, and its fixed 360 by
        // 640 dp xhdpi qualifiers keep the image the same size on every run.
        Host.screenshot(root, "target/myapps.png")
    }

}
