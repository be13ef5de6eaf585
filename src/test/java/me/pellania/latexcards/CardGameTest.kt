/*
 * Robolectric tests of the card flow: creating, editing and deleting a card from the topic screen,
 * the topic screen's menu targets, and a full game round with a replay. Before each test, setUp
 * starts Host, turns off the premium intro and creates a topic named Calculus, whose id the
 * helpers use. Screens are driven by building each activity from the intent the previous screen
 * started, then clicking views and menu items. Results are checked against the database and
 * today's stats row through DatabaseService.
 */
package me.pellania.latexcards

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.pellania.latexcards.activities.CreateUpdateCardActivity
import me.pellania.latexcards.activities.CreateUpdateTopicActivity
import me.pellania.latexcards.activities.GameActivity
import me.pellania.latexcards.activities.TopicActivity
import me.pellania.latexcards.activities.TopicShareActivity
import me.pellania.latexcards.extensions.getAsString
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService
import me.pellania.latexcards.views.LaTeXView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CardGameTest {

    /**
     * These are getters, so every use fetches the current application and its database instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val database get() = DatabaseService.getInstance(app)
    private var topicId = 0L

    @Before
    fun setUp() {
        Host.start()
        UserService.getInstance(app).showPremiumIntro = false
        // The id returned here is the one every helper and card below refers to.
        topicId = database.createTopic(Topic(name = "Calculus"))
    }

    /**
     * The topic is fetched afresh so the screen gets its current state; setup runs create, start
     * and resume.
     */
    private fun topicScreen() = Robolectric.buildActivity(TopicActivity::class.java,
        Intent(app, TopicActivity::class.java).putExtra("topic", database.fetchTopic(topicId))).setup()

    /**
     * Runs main-looper work queued within half a second, such as callbacks posted from background
     * threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * fetchStats over today alone must yield exactly one row keyed by today's date string, or
     * single throws.
     */
    private fun todayStats() = database.fetchStats(Date(), Date()).single { it.day == Date().getAsString() }

    @Test
    fun cardIsCreatedEditedAndDeletedFromTheTopicScreen() {
        val topic = topicScreen()
        shadowOf(topic.get()).clickMenuItem(R.id.new_button)
        // The next screen is built from the very intent the topic screen started, so its extras
        // are the ones production code sent.
        val create = Robolectric.buildActivity(CreateUpdateCardActivity::class.java, shadowOf(topic.get()).nextStartedActivity).setup().get()
        // With no "card" extra, the activity makes a new card and shows the new-card title.
        assertEquals(create.getString(R.string.cards_new), create.title)
        create.findViewById<EditText>(R.id.card_title).setText("Power rule")
        create.findViewById<EditText>(R.id.card_content).setText("\$x^n\$")
        create.findViewById<Button>(R.id.save_button).performClick()
        assertTrue(create.isFinishing)
        // Pausing and resuming triggers the topic screen's reload, and idle lets that reload
        // finish.
        topic.pause().resume()
        idle()
        assertTrue(Host.texts(topic.get()).contains("Power rule"))
        assertEquals(1, todayStats().created)

        // A row opens the card for editing
        topic.get().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val edit = Robolectric.buildActivity(CreateUpdateCardActivity::class.java, shadowOf(topic.get()).nextStartedActivity).setup().get()
        assertEquals("\$x^n\$", edit.findViewById<EditText>(R.id.card_content).text.toString())
        edit.findViewById<EditText>(R.id.card_title).setText("Powers")
        edit.findViewById<EditText>(R.id.card_content).setText("\$n x^{n-1}\$")
        edit.findViewById<Button>(R.id.save_button).performClick()
        assertEquals(listOf("Powers" to "\$n x^{n-1}\$"), database.fetchCards(topicId).map { it.title to it.content })
        // The count is still 1 after the edit: saving an existing card is not counted as a
        // creation.
        assertEquals(1, todayStats().created)

        // Built directly with the stored card, in the same form the topic screen passes it.
        val delete = Robolectric.buildActivity(CreateUpdateCardActivity::class.java,
            Intent(app, CreateUpdateCardActivity::class.java).putExtra("card", database.fetchCards(topicId).single())).setup().get()
        shadowOf(delete).clickMenuItem(R.id.delete_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(delete.isFinishing)
        assertTrue(database.fetchCards(topicId).isEmpty())
        // The topic screen stays open
        shadowOf(topic.get()).receiveResult(Intent(app, CreateUpdateCardActivity::class.java), shadowOf(delete).resultCode, null)
        assertFalse(topic.get().isFinishing)
    }

    @Test
    fun topicScreenOpensPlayEditAndShare() {
        // Created before the screen is built, so the card appears on the first load.
        database.createCard(Card(topic = topicId, title = "Chain rule", content = "c", lastSeen = 0))
        val topic = topicScreen().get()
        idle()
        assertEquals("Calculus", topic.title)
        assertTrue(Host.texts(topic).containsAll(listOf("Chain rule", topic.getString(R.string.cards_share))))

        shadowOf(topic).clickMenuItem(R.id.play_button)
        val play = shadowOf(topic).nextStartedActivity
        assertEquals(GameActivity::class.java.name, play.component?.className)
        // The play intent carries the topic's cards as an array under "cards".
        assertEquals(listOf("Chain rule"), (play.getSerializableExtra("cards") as Array<*>).map { (it as Card).title })
        shadowOf(topic).clickMenuItem(R.id.edit_button)
        assertEquals(CreateUpdateTopicActivity::class.java.name, shadowOf(topic).nextStartedActivity.component?.className)
        topic.findViewById<View>(R.id.header_card).performClick()
        assertEquals(TopicShareActivity::class.java.name, shadowOf(topic).nextStartedActivity.component?.className)
    }

    /**
     * The qualifiers set a screen of 411 by 891 dp at xxhdpi, a density of 3, which the height
     * check below relies on.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun gameShowsAnswersCountsScoreAndReplaysSkippedCards() {
        listOf("a < b", "x^2", "\\frac{1}{2}").forEachIndexed { i, content ->
            database.createCard(Card(topic = topicId, title = "Q$i", content = content, lastSeen = 0))
        }
        // Starts the seen-card counter at the threshold checked at the end.
        UserService.getInstance(app).seenCardCount = 50
        val topic = topicScreen().get()
        shadowOf(topic).clickMenuItem(R.id.play_button)
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(topic).nextStartedActivity).setup().get()
        val title = game.findViewById<TextView>(R.id.text_title)
        val latex = game.findViewById<LaTeXView>(R.id.latex_view)
        val score = game.findViewById<TextView>(R.id.text_score)
        assertEquals("Calculus", game.findViewById<TextView>(R.id.text_topic).text)
        // The answer stays hidden until the card is flipped.
        assertEquals(View.INVISIBLE, latex.visibility)

        // Tapping the card flips it to the answer, rendered in the LaTeX page
        game.findViewById<View>(R.id.card_view).performClick()
        idle()
        assertEquals(View.VISIBLE, latex.visibility)
        val card = database.fetchCards(topicId).single { it.title == title.text }
        // The page holds the content HTML-escaped, so "a < b" would appear as "a &lt; b";
        // comparing against htmlEncode matches either way.
        assertTrue(shadowOf(latex).lastLoadDataWithBaseURL.data.contains(android.text.TextUtils.htmlEncode(card.content)))
        // The answer may take the screen's height but the topic and 400dp (three pixels each)
        val room = game.findViewById<View>(R.id.root_view).height - game.findViewById<View>(R.id.text_topic).height
        // At density 3, 400dp is 1200px; for a room of 2400px, for example, the limit must be
        // 1200.
        assertEquals(room - 400 * 3, (latex.layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxHeight)

        game.findViewById<Button>(R.id.button_skip).performClick()
        // Read across the asserts, the score arguments are cards passed, cards in the round and
        // cards skipped, so one skip gives 1, 3, 1.
        assertEquals(game.getString(R.string.game_score).format(1, 3, 1), score.text)
        game.findViewById<Button>(R.id.button_next).performClick()
        game.findViewById<Button>(R.id.button_next).performClick()
        assertEquals(game.getString(R.string.game_score).format(3, 3, 1), score.text)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.text_done).visibility)
        assertFalse(game.findViewById<View>(R.id.button_next).isShown)
        // Only the two cards passed with next count as seen; the skipped card counts under skipped
        // and keeps a lastSeen of 0.
        assertEquals(2, todayStats().seen)
        assertEquals(1, todayStats().skipped)
        assertEquals(1, database.fetchCards(topicId).count { it.lastSeen == 0L })

        // Play again replays only the skipped card
        game.findViewById<Button>(R.id.button_play_again).performClick()
        // The skipped card was the flipped one, so the replay shows its title.
        assertEquals(card.title, title.text.toString())
        assertEquals(game.getString(R.string.game_score).format(0, 1, 0), score.text)
        game.findViewById<Button>(R.id.button_next).performClick()
        // After a replay with no skips, the play-again button is gone.
        assertEquals(View.GONE, game.findViewById<View>(R.id.button_play_again).visibility)

        // Closing past 50 seen cards asks for a review and carries the overflow over
        game.findViewById<Button>(R.id.button_close).performClick()
        assertTrue(game.isFinishing)
        // 50 plus the four cards passed (three in the first round, one in the replay) is 54, and
        // carrying over what exceeds 50 leaves 4.
        assertEquals(4, UserService.getInstance(app).seenCardCount)
    }

}
