/*
 * Checks the home screen, MainActivity, end to end. It covers the example import offered when the
 * app is empty, the premium gate on the overall play action and on new folders, and the reminder
 * work the home screen queues with WorkManager. Each test starts from Host.start(), which resets
 * the singletons and WorkManager's default instance, then runs the start-up provider that creates
 * WorkManager again.
 */
package me.pellania.latexcards

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import me.pellania.latexcards.activities.GameActivity
import me.pellania.latexcards.activities.MainActivity
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService
import me.pellania.unlockpremium.activities.UnlockPremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.start()

    /**
     * Builds a new activity on each call, so the second home in the premium test is created after
     * the flag changes.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun emptyHomeOffersTheExampleAndImportingItListsItsTopic() {
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.example_view).visibility)

        home.findViewById<Button>(R.id.example_button).performClick()
        // Idles the main looper so the work the click posted there runs before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.GONE, home.findViewById<View>(R.id.example_view).visibility)
        assertTrue(Host.texts(home).contains(app.getString(R.string.example_title)))
        // The imported example topic is expected to show a count of 6 cards.
        assertTrue(Host.texts(home).contains(app.getString(R.string.topics_cards_count).format(6)))
    }

    @Test
    fun overallSessionPlaysTheOldestCardsForPremiumAndOpensTheUnlockScreenOtherwise() {
        val database = DatabaseService.getInstance(app)
        val topic = database.createTopic(Topic(name = "Algebra"))
        // Three cards titled Q0 to Q2, with lastSeen 0, 1 and 2.
        repeat(3) { database.createCard(Card(topic = topic, title = "Q$it", content = "A$it", lastSeen = it.toLong())) }

        val free = home()
        shadowOf(free).clickMenuItem(R.id.play_button)
        // Without premium, play_button opens UnlockPremiumActivity instead of a game, and
        // new_folder does the same just below.
        assertEquals(UnlockPremiumActivity::class.java.name, shadowOf(free).nextStartedActivity.component?.className)
        shadowOf(free).clickMenuItem(R.id.new_folder)
        assertEquals(UnlockPremiumActivity::class.java.name, shadowOf(free).nextStartedActivity.component?.className)

        UserService.getInstance(app).isUserPremium = true
        val premium = home()
        shadowOf(premium).clickMenuItem(R.id.play_button)
        val game = shadowOf(premium).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component?.className)
        @Suppress("UNCHECKED_CAST")
        val cards = game.getSerializableExtra("cards") as Array<Card>
        // The cards arrive as an array of Card under "cards". With only three cards in the
        // database all three are expected, compared as a set since the order is not checked.
        assertEquals(setOf("Q0", "Q1", "Q2"), cards.map { it.title }.toSet())
    }

    @Test
    fun remindersAreQueuedAfterTheHomeScreenAndPostTheirNotification() {
        home()
        val workManager = WorkManager.getInstance(app)
        // Two unique works whose names end in 2 and 7 are expected, each with exactly one entry
        // still waiting to run.
        val works = listOf(2, 7).map { workManager.getWorkInfosForUniqueWork("latexcards_notification_$it").get().single() }
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), works.map { it.state })

        // When its delay is over, the host's scheduler starts the work
        WorkManagerImpl.getInstance(app).startWork(works.first().id.toString())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The work runs off the main thread, so runUntil keeps idling the main looper for up to
        // its default 10000 ms until a notification appears.
        assertTrue(Host.runUntil { notifications.allNotifications.isNotEmpty() })

        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.notification_reminder_title), notification.extras.getString("android.title"))
        // Tapping the notification is expected to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

}
