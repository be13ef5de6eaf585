/*
 * Checks both ways MyApp entries are shown: as a preference category added by MyAppPreferences
 * inside a PreferenceFragmentCompat, and as a RecyclerView through MyAppRecyclerViewAdapter. In
 * each, position 0 is the header and position i+1 is the i-th MyApp value, whose title, summary
 * and click are checked. A click must start an ACTION_VIEW intent for that app's url. One
 * AppCompatActivity for each test hosts the views and collects the started intents.
 */
package me.pellania.myappsandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.pellania.myappsandroid.models.MyApp
import me.pellania.myappsandroid.preferences.MyAppPreferences
import me.pellania.myappsandroid.recyclerview.MyAppHeaderViewHolder
import me.pellania.myappsandroid.recyclerview.MyAppItemViewHolder
import me.pellania.myappsandroid.recyclerview.MyAppRecyclerViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAppTest {

    /**
     * A minimal host: it builds an empty screen and lets MyAppPreferences add to it.
     */
    class Fragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
            MyAppPreferences().addPreferences(preferenceScreen)
        }
    }

    /**
     * Built along with each test instance, so started intents never carry over from one test to
     * another.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertOpens(app: MyApp) {
        // nextStartedActivity takes the intent off the queue, so each call checks only the start
        // from the click just made. If nothing was started it is null, and the test fails.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(app.url), started.data)
    }

    @Test
    fun preferences_addHeaderCategoryWithOneEntryPerApp_iconInCard_tapOpensUrl() {
        val fragment = Fragment()
        // commitNow creates the fragment and its list at once; idle then runs the posted layout
        // work, so the view holders exist.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()

        // The category must be the screen's first preference, with one child for each MyApp value
        // in declaration order.
        val category = fragment.preferenceScreen.getPreference(0) as PreferenceCategory
        assertEquals(activity.getString(R.string.header), category.title)
        assertEquals(MyApp.values().size, category.preferenceCount)
        MyApp.values().forEachIndexed { i, app ->
            val preference = category.getPreference(i)
            assertEquals(app.displayname, preference.title)
            assertEquals(app.description, preference.summary)
            assertNotNull(preference.icon)

            val row = fragment.listView.findViewHolderForAdapterPosition(i + 1)!!.itemView // 0 is the category
            // The icon must sit directly inside a CardView.
            assertTrue(row.findViewById<android.view.View>(android.R.id.icon).parent is CardView)
            row.performClick()
            assertOpens(app)
        }
    }

    @Test
    fun adapter_listsHeaderThenApps_tapOpensUrl() {
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = MyAppRecyclerViewAdapter()
        }
        activity.setContentView(list)
        // Setting the list as the content and then idling lays it out, so its rows can be read by
        // position.
        idle()

        val header = list.findViewHolderForAdapterPosition(0)!!
        assertTrue(header is MyAppHeaderViewHolder)
        assertEquals(activity.getString(R.string.header), (header.itemView as TextView).text.toString())
        MyApp.values().forEachIndexed { i, app ->
            val item = list.findViewHolderForAdapterPosition(i + 1)!!
            assertTrue(item is MyAppItemViewHolder)
            assertEquals(app.displayname, item.itemView.findViewById<TextView>(R.id.title).text.toString())
            assertEquals(app.description, item.itemView.findViewById<TextView>(R.id.summary).text.toString())
            item.itemView.performClick()
            assertOpens(app)
        }
        // One item more than the apps, for the header.
        assertEquals(MyApp.values().size + 1, list.adapter!!.itemCount)
    }

}
