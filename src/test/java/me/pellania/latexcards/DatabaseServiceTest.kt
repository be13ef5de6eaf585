/*
 * Exercises DatabaseService directly against the Robolectric application, with no screens
 * involved. Each test starts from Host.start(), which empties the app's singletons and settings.
 * It then builds rows through the small helpers and checks what the service's fetch and count
 * methods return. The tests cover merging imported topics, fetching folders recursively, deleting
 * a folder with everything below it, picking the least recently seen cards under a folder, and
 * adding up the daily stats.
 */
package me.pellania.latexcards

import me.pellania.latexcards.extensions.getAsString
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.ExportedCard
import me.pellania.latexcards.models.ExportedTopic
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Stats
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date


@RunWith(RobolectricTestRunner::class)
class DatabaseServiceTest {

    private lateinit var db: DatabaseService

    @Before
    fun setUp() {
        // Host.start() runs inside also, before getInstance sees the application, so getInstance
        // returns the instance Host.start() has just created instead of one left by an earlier
        // test.
        db = DatabaseService.getInstance(RuntimeEnvironment.getApplication().also { Host.start() })
    }

    /**
     * The helpers return the ids that the service's create methods give back; the tests pass those
     * ids on as parents and topics.
     */
    private fun folder(name: String, parent: Long?) = db.createFolder(Folder(-1, name, parent, 0))
    private fun topic(name: String, parent: Long?) = db.createTopic(Topic(name = name, parent = parent))
    /**
     * Every card gets the same content, and lastSeen stays 0 unless a test needs the cards in an
     * order.
     */
    private fun card(topic: Long, title: String, lastSeen: Long = 0) =
        db.createCard(Card(topic = topic, title = title, content = "x", lastSeen = lastSeen))

    @Test
    fun importTopic_mergesIntoSameTrimmedNameAndUpdatesSameTrimmedTitles() {
        val algebra = topic("Algebra", null)
        card(algebra, "Sum")
        // The imported name and the first card's title carry extra spaces. The assertions below
        // expect both to match the existing Algebra topic and Sum card once trimmed, so Sum's
        // content becomes a+b and Product is added, instead of a second Algebra topic appearing.
        db.importTopic(ExportedTopic("  Algebra ", listOf(ExportedCard(" Sum ", "a+b"), ExportedCard("Product", "ab"))))
        // Geometry matches no existing topic, so it is expected as a new topic holding one card.
        db.importTopic(ExportedTopic("Geometry", listOf(ExportedCard("Area", "wh"))))

        assertEquals(listOf("Algebra", "Geometry"), db.fetchAllTopics().map { it.name })
        assertEquals(listOf("Sum" to "a+b", "Product" to "ab"), db.fetchCards(algebra).map { it.title to it.content })
        // Three cards: Sum and Product in Algebra, plus Area in Geometry. A duplicated Sum would
        // make it 4.
        assertEquals(3L, db.countCards())
    }

    /** a { b { c }, topic in a }, b and c have topics, d is another root. */
    private class Tree(val a: Long, val b: Long, val c: Long, val d: Long, val topics: Map<String, Long>)

    private fun tree(): Tree {
        val a = folder("a", null)
        val b = folder("b", a)
        val c = folder("c", b)
        val d = folder("d", null)
        /**
         * Five topics, one at the root (null parent) and one in each folder, keyed by the name of
         * their place so that tests can pick them with getValue.
         */
        val topics = mapOf("root" to null, "a" to a, "b" to b, "c" to c, "d" to d).mapValues { topic(it.key, it.value) }
        return Tree(a, b, c, d, topics)
    }

    @Test
    fun folderTree_recursiveFetchSkipsRemovedSubtree_deleteRemovesEverythingBelow() {
        val t = tree()
        t.topics.values.forEach { card(it, "card") }

        // With null as the first argument, the whole forest is listed as a, b, c, d. Passing b as
        // the second argument leaves out b and its subfolder c.
        assertEquals(listOf("a", "b", "c", "d"), db.fetchFoldersRecursive(null, null).map { it.name })
        assertEquals(listOf("a", "d"), db.fetchFoldersRecursive(null, t.b).map { it.name })

        db.deleteFolder(db.fetchFolder(t.a)!!)
        // Deleting a also takes b and c, so only d remains.
        assertEquals(listOf("d"), db.fetchFoldersRecursive(null, null).map { it.name })
        assertEquals(setOf("root", "d"), db.fetchAllTopics().map { it.name }.toSet())
        // The topics of a, b and c go with their folders, leaving the root topic and d's. Each
        // topic held one card, so the 5 cards drop to 2.
        assertEquals(2L, db.countCards())
    }

    @Test
    fun fetchOldestCards_takesLeastRecentlySeenOfFolderAndAllBelow() {
        val t = tree()
        // "d" and "root" hold the oldest cards, but lie outside folder a
        card(t.topics.getValue("d"), "d", 1)
        card(t.topics.getValue("root"), "root", 2)
        card(t.topics.getValue("a"), "a-new", 60)
        card(t.topics.getValue("a"), "a-old", 30)
        card(t.topics.getValue("b"), "b", 50)
        card(t.topics.getValue("c"), "c", 40)

        // Under a, the cards sort by lastSeen 30, 40, 50, and a-new at 60 falls past the limit of
        // 3. The cards in d (1) and root (2) are older but lie outside a. With a null folder, the
        // two oldest cards overall are expected.
        assertEquals(listOf("a-old", "c", "b"), db.fetchOldestCards(3, t.a).map { it.title })
        assertEquals(listOf("d", "root"), db.fetchOldestCards(2, null).map { it.title })
    }

    @Test
    fun incrementStats_addsToTodaysRow() {
        db.incrementStats(1, 0, 2)
        db.incrementStats(3, 1, 0)
        val today = Date()
        // The two calls add up column by column (1+3, 0+1, 2+0) into a single row keyed by today's
        // date string. Fetching from today to today returns just that row.
        assertEquals(listOf(Stats(today.getAsString(), 4, 1, 2)), db.fetchStats(today, today))
    }

}
