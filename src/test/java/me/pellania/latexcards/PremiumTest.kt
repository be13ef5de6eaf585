/*
 * Checks the premium unlock flow and the ad banner across the app. It covers the unlock screen
 * reached from home, the intro offered after a game, and the banner on every screen for free and
 * premium users. BillingClient.setOwnedForTest decides whether the store reports the premium
 * product as owned, and tearDown sets it back to false so no later test sees it owned. Results
 * from the unlock screen are handed to the screen that asked for them through receiveResult. The
 * tests then check the premium flag and the banner.
 */
package me.pellania.latexcards

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import me.pellania.latexcards.activities.CreateUpdateCardActivity
import me.pellania.latexcards.activities.CreateUpdateFolderActivity
import me.pellania.latexcards.activities.CreateUpdateTopicActivity
import me.pellania.latexcards.activities.FolderActivity
import me.pellania.latexcards.activities.GameActivity
import me.pellania.latexcards.activities.ImportWebTopicActivity
import me.pellania.latexcards.activities.MainActivity
import me.pellania.latexcards.activities.ProfileActivity
import me.pellania.latexcards.activities.ProfileShareActivity
import me.pellania.latexcards.activities.StatsActivity
import me.pellania.latexcards.activities.TopicActivity
import me.pellania.latexcards.activities.TopicShareActivity
import me.pellania.latexcards.activities.UpdateProfileActivity
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.UserService
import me.pellania.unlockpremium.activities.UnlockPremiumActivity
import me.pellania.unlockpremium.models.UnlockPremiumConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val user get() = UserService.getInstance(app)

    @Before
    fun setUp() = Host.start()

    @After
    fun tearDown() = BillingClient.setOwnedForTest("com.example.latexcards.premium", false)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the unlock screen from the exact intent its caller started, so it reads the caller's
     * extras, such as the configuration.
     */
    private fun unlockScreen(request: Intent) = Robolectric.buildActivity(UnlockPremiumActivity::class.java, request).setup().get()

    @Test
    fun unlockScreenListsTheArgumentsAndUnlocksOnlyWhatTheStoreReportsOwned() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.play_button)
        val request = shadowOf(home).nextStartedActivity
        val unlock = unlockScreen(request)
        // Idles the main looper so the work posted while the screen started has run before the
        // rows are read.
        idle()
        assertEquals(unlock.getString(R.string.premium_unlock), unlock.title)
        val rows = unlock.findViewById<RecyclerView>(R.id.recyclerView)
        // Five rows are expected. Row 0 must carry an icon drawable, and the ads title and
        // description must be among the texts.
        assertEquals(5, rows.adapter!!.itemCount)
        assertTrue(Host.texts(unlock).containsAll(listOf(app.getString(R.string.premium_ads_title), app.getString(R.string.premium_ads_description))))
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.premium_icon).drawable != null)

        // The store answers unpaid: the screen stays, premium stays locked
        listOf(R.id.unlock_button, R.id.restore_button).forEach {
            unlock.findViewById<Button>(it).performClick()
            // The progress bar shows while the store request is pending and hides once idling the
            // looper delivers the store's answer.
            assertEquals(View.VISIBLE, unlock.findViewById<View>(R.id.progressBar).visibility)
            idle()
            assertEquals(View.GONE, unlock.findViewById<View>(R.id.progressBar).visibility)
            assertFalse(unlock.isFinishing)
        }

        // From here the store reports the product as owned, so restore finishes the screen.
        BillingClient.setOwnedForTest("com.example.latexcards.premium", true)
        unlock.findViewById<Button>(R.id.restore_button).performClick()
        idle()
        assertTrue(unlock.isFinishing)
        // The result is delivered to home by hand. Home is then expected to turn premium on and
        // hide its banner.
        shadowOf(home).receiveResult(request, shadowOf(unlock).resultCode, shadowOf(unlock).resultIntent)
        idle()
        assertTrue(user.isUserPremium)
        assertEquals(View.GONE, home.findViewById<View>(R.id.adView).visibility)
    }

    @Test
    fun introIsOfferedOnceAfterAGameAndNoThanksKeepsPremiumLocked() {
        // Plays a one-card game; a single press of button_next is expected to reach the end.
        fun playToTheEnd(): Activity {
            val cards = arrayOf(Card(1, 1, "Q", "A", 0))
            val game = Robolectric.buildActivity(GameActivity::class.java,
                Intent(app, GameActivity::class.java).putExtra("topic", Topic(1, "T", null, 1)).putExtra("cards", cards)).setup().get()
            game.findViewById<Button>(R.id.button_next).performClick()
            return game
        }

        val game = playToTheEnd()
        val request = shadowOf(game).nextStartedActivity
        // At the end of the first game, the unlock screen is started in intro mode.
        assertTrue((request.getSerializableExtra("configuration") as UnlockPremiumConfig).introMode)
        val intro = unlockScreen(request)
        assertEquals(intro.getString(R.string.premium_unlock_intro), intro.title)
        // In intro mode, the restore button is expected to read "no thanks".
        val noThanks = intro.findViewById<TextView>(R.id.restore_button)
        assertEquals(intro.getString(R.string.premium_no_thanks), noThanks.text)
        noThanks.performClick()
        assertTrue(intro.isFinishing)
        shadowOf(game).receiveResult(request, shadowOf(intro).resultCode, shadowOf(intro).resultIntent)

        assertFalse(user.isUserPremium)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.adView).visibility)
        // A second game's end starts nothing, because the intro is offered only once.
        assertNull(shadowOf(playToTheEnd()).nextStartedActivity)
    }

    @Test
    fun everyScreenHidesItsBannerForPremiumUsersOnly() {
        val screens = listOf(MainActivity::class.java, FolderActivity::class.java, TopicActivity::class.java,
            GameActivity::class.java, CreateUpdateFolderActivity::class.java, CreateUpdateTopicActivity::class.java,
            CreateUpdateCardActivity::class.java, TopicShareActivity::class.java, ProfileShareActivity::class.java,
            UpdateProfileActivity::class.java, ProfileActivity::class.java, ImportWebTopicActivity::class.java,
            StatsActivity::class.java)
        // Cleared before any screen is built, so only the premium flag changes between the two
        // passes.
        user.showPremiumIntro = false
        listOf(false to View.VISIBLE, true to View.GONE).forEach { (premium, visibility) ->
            user.isUserPremium = premium
            screens.forEach { screen ->
                val activity = Robolectric.buildActivity(screen, Intent(app, screen)).setup().get()
                idle()
                // The class name is the assertion message, so a failure names the screen.
                assertEquals(screen.simpleName, visibility, activity.findViewById<View>(R.id.adView).visibility)
            }
        }
    }

}
