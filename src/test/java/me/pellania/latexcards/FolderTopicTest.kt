/*
 * Drives the folder and topic screens through Robolectric the way a user would, then checks
 * DatabaseService directly after each step. Menu clicks start activities, and opened() builds the
 * screen from the intent that was started last. fillAndSave types a name, optionally picks a
 * spinner entry, presses save and requires the screen to finish. confirmDelete accepts the delete
 * dialog and requires the result code 666. setUp marks the user premium after Host.start();
 * HomeTest shows that without premium, new_folder on the home screen leads to the unlock screen.
 */
package me.pellania.latexcards

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import me.pellania.latexcards.activities.CreateUpdateFolderActivity
import me.pellania.latexcards.activities.CreateUpdateTopicActivity
import me.pellania.latexcards.activities.FolderActivity
import me.pellania.latexcards.activities.MainActivity
import me.pellania.latexcards.activities.TopicActivity
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FolderTopicTest {

    /**
     * These are getters rather than stored values, so each access returns the current application
     * and the instance that Host.start() created for this test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val database get() = DatabaseService.getInstance(app)

    @Before
    fun setUp() {
        Host.start()
        // This must come after Host.start(), which replaces the UserService instance and clears
        // the settings.
        UserService.getInstance(app).isUserPremium = true
    }

    /** Opens the screen the activity started last, as the host would. */
    private fun opened(from: Activity): Activity {
        // nextStartedActivity consumes the recorded intent, so each started screen can be opened
        // only once. The intent must name a component, or the !! throws.
        val intent = shadowOf(from).nextStartedActivity
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start and resume with the same intent, so the
        // screen reads the extras its caller put in.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * When position is null, the spinner keeps its default entry. The screen must be finishing
     * after save, or the assertion fails.
     */
    private fun fillAndSave(screen: Activity, nameField: Int, name: String, spinner: Int, position: Int? = null) {
        screen.findViewById<EditText>(nameField).setText(name)
        position?.let { screen.findViewById<Spinner>(spinner).setSelection(it) }
        screen.findViewById<Button>(R.id.save_button).performClick()
        assertTrue(screen.isFinishing)
    }

    private fun confirmDelete(screen: Activity) {
        shadowOf(screen).clickMenuItem(R.id.delete_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the confirmation posted to the main looper before the result code is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(666, shadowOf(screen).resultCode)
    }

    @Test
    fun folderIsCreatedFromHomeThenRenamedMovedAndDeletedWithItsContent() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.new_folder)
        // No spinner position is given, and the checks below expect Maths to end up as a root
        // folder.
        fillAndSave(opened(home), R.id.folder_name, "Maths", R.id.folder_parent)
        // Physics is created straight in the database, not through the screen.
        database.createFolder(Folder(-1, "Physics", null, 0))
        val maths = database.fetchFolders(null).first { it.name == "Maths" }

        // Rename Physics and move it into Maths (entry 0 of the spinner is "no parent")
        val physics = database.fetchFolders(null).first { it.name == "Physics" }
        // Passing an existing folder as the "folder" extra puts the screen into update mode, which
        // the title check confirms.
        val edit = Robolectric.buildActivity(CreateUpdateFolderActivity::class.java,
            Intent(app, CreateUpdateFolderActivity::class.java).putExtra("folder", physics)).setup().get()
        assertEquals(edit.getString(R.string.folders_update), edit.title)
        // Position 1 is the entry after "no parent". The next two assertions expect Physics,
        // renamed to Mechanics, to have moved into Maths.
        fillAndSave(edit, R.id.folder_name, "Mechanics", R.id.folder_parent, 1)
        assertEquals(listOf("Maths"), database.fetchFolders(null).map { it.name })
        assertEquals(listOf("Mechanics"), database.fetchFolders(maths.id).map { it.name })

        // Deleting Maths takes its subfolder and their topics
        database.createTopic(Topic(name = "Kinematics", parent = database.fetchFolders(maths.id).single().id))
        val delete = Robolectric.buildActivity(CreateUpdateFolderActivity::class.java,
            Intent(app, CreateUpdateFolderActivity::class.java).putExtra("folder", database.fetchFolder(maths.id))).setup().get()
        confirmDelete(delete)
        // Both counts must be zero: Maths, Mechanics and the Kinematics topic are all gone.
        assertEquals(0L, database.countFolders() + database.countTopics())
    }

    @Test
    fun folderScreenListsItsItemsAndOpensTheirScreens() {
        val folderId = database.createFolder(Folder(-1, "Maths", null, 0))
        database.createFolder(Folder(-1, "Algebra", folderId, 0))
        database.createTopic(Topic(name = "Limits", parent = folderId))
        val folder = Robolectric.buildActivity(FolderActivity::class.java,
            Intent(app, FolderActivity::class.java).putExtra("folder", database.fetchFolder(folderId))).setup().get()

        assertEquals("Maths", folder.title)
        // The screen must show the subfolder, the topic, and an items-count string formatted with
        // 0.
        assertTrue(Host.texts(folder).containsAll(listOf("Algebra", "Limits", folder.getString(R.string.folders_items_count).format(0))))
        shadowOf(folder).clickMenuItem(R.id.new_topic)
        val newTopic = opened(folder)
        assertEquals(CreateUpdateTopicActivity::class.java, newTopic.javaClass)
        // The new topic lands in this folder
        fillAndSave(newTopic, R.id.topic_name, "Series", R.id.topic_parent)
        // Compared as a set, since the order of the topics is not checked.
        assertEquals(setOf("Limits", "Series"), database.fetchTopics(folderId).map { it.name }.toSet())
        shadowOf(folder).clickMenuItem(R.id.new_folder)
        // The new-folder intent carries this folder's id as "parent". The intent is only inspected
        // here, not opened.
        assertEquals(folderId, shadowOf(folder).nextStartedActivity.getSerializableExtra("parent"))
        shadowOf(folder).clickMenuItem(R.id.edit_button)
        // edit_button passes the whole Folder as the "folder" extra, the same extra that put
        // CreateUpdateFolderActivity into update mode above.
        assertEquals("Maths", (shadowOf(folder).nextStartedActivity.getSerializableExtra("folder") as Folder).name)
    }

    @Test
    fun topicIsCreatedFromHomeThenRenamedMovedAndDeleted() {
        val folderId = database.createFolder(Folder(-1, "Maths", null, 0))
        // Kept as the controller, so the test can pause and resume the home screen later.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(home.get()).clickMenuItem(R.id.new_topic)
        val create = opened(home.get())
        assertEquals(create.getString(R.string.topics_new), create.title)
        // The name has spaces around it; the home screen is expected to list it as plain "Limits".
        fillAndSave(create, R.id.topic_name, "  Limits ", R.id.topic_parent)
        // The pause and resume are expected to make the home screen reload its list. Idling the
        // looper lets that finish before the texts are read.
        home.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Host.texts(home.get()).contains("Limits"))

        // With no spinner position, the topic lands at the root, so fetchTopics(null) holds
        // exactly this one topic.
        val topic = database.fetchTopics(null).single()
        val edit = Robolectric.buildActivity(CreateUpdateTopicActivity::class.java,
            Intent(app, CreateUpdateTopicActivity::class.java).putExtra("topic", topic)).setup().get()
        // Position 1 picks Maths, the only folder, while the name changes in the same save.
        fillAndSave(edit, R.id.topic_name, "Sequences", R.id.topic_parent, 1)
        assertEquals(listOf("Sequences"), database.fetchTopics(folderId).map { it.name })

        val delete = Robolectric.buildActivity(CreateUpdateTopicActivity::class.java,
            Intent(app, CreateUpdateTopicActivity::class.java).putExtra("topic", database.fetchTopics(folderId).single())).setup().get()
        confirmDelete(delete)
        assertEquals(0L, database.countTopics())

        // A row of the home grid opens its screen
        database.createTopic(Topic(name = "Series"))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The view holder at adapter position 1 is clicked, and the test expects it to open
        // TopicActivity for the Series topic.
        again.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(TopicActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

}
