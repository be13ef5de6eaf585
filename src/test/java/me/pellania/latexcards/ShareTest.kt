/*
 * Drives the sharing flows end to end under Robolectric: topics and profiles are shared, the QR
 * code on screen and the one saved to Pictures are decoded back to links, and links are opened as
 * Android would open them to import topics and show profiles. Top-level helpers build data through
 * DatabaseService, launch screens and follow the intent that each screen starts. started consumes
 * that intent, so next and fromMenu can each follow a given start only once. Uploads are checked
 * as files under a fresh temporary folder, named by a system property in setUp, and links are
 * matched against fixed patterns.
 */
package me.pellania.latexcards

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore.Images
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import me.pellania.latexcards.activities.*
import me.pellania.latexcards.models.*
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.UserService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * These are getters, not stored values, so each use looks up the application and the database
 * again instead of keeping the first ones found.
 */
val app get() = RuntimeEnvironment.getApplication()
val db get() = DatabaseService.getInstance(app)

/**
 * Creates the topic, then each title-content pair as one of its cards with lastSeen 0. It returns
 * the topic as read back, so the topic carries the id the database gave it; the !! fails the test
 * if that read finds nothing.
 */
fun topic(name: String, vararg cards: Pair<String, String>): Topic {
    val id = db.createTopic(Topic(name = name))
    cards.forEach { db.createCard(Card(topic = id, title = it.first, content = it.second, lastSeen = 0)) }
    return db.fetchTopic(id)!!
}

/** The cards of the topics named so, as title to content. */
fun cardsOf(name: String) =
    db.fetchAllTopics().filter { it.name == name }.flatMap { t -> db.fetchCards(t.id).map { it.title to it.content } }.toSet()

/**
 * setup() takes the activity through creation to a resumed, visible state, so its views exist when
 * this returns. The intent defaults to a plain one for the class.
 */
fun <T : Activity> launch(screen: Class<T>, intent: Intent = Intent(app, screen)): T =
    Robolectric.buildActivity(screen, intent).setup().get()

/** Opens the link as the data of MainActivity's intent, as Android does for a tapped link. */
fun openLink(link: String) = launch(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))

/**
 * The expected text is also the failure message, so a toast that never shows is named in the
 * failure.
 */
fun awaitToast(id: Int) = assertTrue(app.getString(id), Host.runUntil { ShadowToast.showedToast(app.getString(id)) })

/** The intent of the screen that the activity started last. */
fun started(from: Activity, screen: Class<*>): Intent =
    shadowOf(from).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

/** Builds the screen that the activity started last. */
fun <T : Activity> next(from: Activity, screen: Class<T>): T = launch(screen, started(from, screen))

/**
 * The row is read only after the list has laid it out, because a view holder exists only then. A
 * position that never appears fails the assertion instead of the !!.
 */
fun row(list: RecyclerView, position: Int): View {
    assertTrue(Host.runUntil { list.findViewHolderForAdapterPosition(position) != null })
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Native graphics give bitmaps real pixels, which decode needs to read the QR codes back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {

    /**
     * A fresh temporary folder for each test. Uploaded files are looked for under it, at the path
     * that follows share_topic/ or share_user/ in a link, or under its user folder.
     */
    lateinit var storage: File

    @Before
    fun setUp() {
        storage = Files.createTempDirectory("storage").toFile()
        System.setProperty("latexcards.storage.dir", storage.path)
        Host.start()
    }

    /** The link that a QR code holds, read as a camera would. */
    fun decode(bitmap: Bitmap, shown: Boolean): String {
        // Copies all pixels, row by row with stride w, into one array for ZXing's luminance
        // source.
        val (w, h) = bitmap.width to bitmap.height
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        // The one shown is white on transparent: its white cells are the dark ones
        if (shown) px.indices.forEach { px[it] = if (Color.alpha(px[it]) == 0) Color.WHITE else Color.BLACK }
        // PURE_BARCODE tells the reader that the image holds only the unrotated code, which fits a
        // bitmap taken straight from a view or a file. A bitmap with no readable code makes decode
        // throw, which fails the test.
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, px)))
        return QRCodeReader().decode(bits, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** The QR code's link; the screen, built anew as the device turns, still shows it. */
    fun <T : Activity> scan(screen: ActivityController<T>): Pair<T, String> {
        // Decodes only once the view both has a drawable and is shown.
        val view = screen.get().findViewById<ImageView>(R.id.qrcode_view)
        assertTrue(Host.runUntil { view.drawable != null && view.isShown })
        val link = decode((view.drawable as BitmapDrawable).bitmap, shown = true)
        // recreate() rebuilds the activity as a rotation would, and the new instance must still
        // show the view. get() afterwards gives that new instance, which is the one returned.
        assertTrue(screen.recreate().get().findViewById<View>(R.id.qrcode_view).isShown)
        return screen.get() to link
    }

    fun shareTopic(topic: Topic): Pair<TopicShareActivity, String> {
        // The topic goes in as the "topic" extra. Share is clicked on the built screen, and the
        // same controller is then scanned, so the recreation acts on it.
        val screen = Robolectric.buildActivity(TopicShareActivity::class.java, Intent(app, TopicShareActivity::class.java).putExtra("topic", topic)).setup()
        screen.get().findViewById<View>(R.id.button_share).performClick()
        return scan(screen)
    }

    /** The screen that the home screen's menu item opens. */
    fun <T : Activity> fromMenu(item: Int, screen: Class<T>): ActivityController<T> {
        // Opens the item on a fresh home screen and builds the started screen from the intent that
        // started consumes; started also checks the intent's class.
        val main = launch(MainActivity::class.java)
        shadowOf(main).clickMenuItem(item)
        return Robolectric.buildActivity(screen, started(main, screen)).setup()
    }

    fun shareProfile() = scan(fromMenu(R.id.share_profile_button, ProfileShareActivity::class.java))

    /** Saves the QR code: the image in Pictures holds the link. */
    fun saveQrCode(activity: Activity, link: String) {
        activity.findViewById<View>(R.id.save_button).performClick()
        awaitToast(R.string.cards_share_saved)
        val images = Images.Media.EXTERNAL_CONTENT_URI
        // Reads the id and relative path of every image. The last row is taken as the one just
        // saved, so the save must be the newest entry.
        app.contentResolver.query(images, arrayOf(MediaColumns._ID, MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToLast())
            assertTrue(it.getString(1).startsWith("Pictures"))
            val image = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!
            // shown = false: the saved image already has its dark cells dark, so its pixels are
            // read as they are.
            assertEquals(link, decode(image.use { BitmapFactory.decodeStream(it) }, shown = false))
        }
    }

    /** The profile screen that the link opens. */
    fun profileFrom(link: String): ProfileActivity {
        val main = openLink(link)
        // Waits until the home screen has started something. peek leaves that intent queued for
        // next, which consumes it and checks that it is for ProfileActivity.
        assertTrue(link, Host.runUntil { shadowOf(main).peekNextStartedActivity() != null })
        return next(main, ProfileActivity::class.java)
    }

    @Test
    fun sharingTopicUploadsItShowsQrCodeAndSavesIt() {
        val topic = topic("Algebra", "Sum" to "a+b", "Product" to "ab")
        val (activity, link) = shareTopic(topic)
        assertTrue(link, link.matches(Regex("latexcards://share_topic/user/[^/]+/share_topic_${topic.id}\\.json")))
        assertTrue(File(storage, link.substringAfter("share_topic/")).readText().contains("\"Product\""))
        // A successful share also marks the local topic as uploaded.
        assertTrue(db.fetchTopic(topic.id)!!.uploaded)
        saveQrCode(activity, link)
    }

    @Test
    fun sharingOfflineShowsUploadError() {
        // Offline for this test only. The finally restores it, so a failing assertion does not
        // leave later tests offline.
        Firebase.auth.setOfflineForTest(true)
        try {
            val topic = topic("Algebra", "Sum" to "a+b")
            launch(TopicShareActivity::class.java, Intent(app, TopicShareActivity::class.java).putExtra("topic", topic))
                .findViewById<View>(R.id.button_share).performClick()
            awaitToast(R.string.cards_share_uploading_error)
            // A failed upload leaves the topic's uploaded flag false.
            assertFalse(db.fetchTopic(topic.id)!!.uploaded)
        } finally {
            Firebase.auth.setOfflineForTest(false)
        }
    }

    @Test
    fun sharedTopicLinkImportsMergingByNameAndMissingOneFails() {
        val topic = topic("Algebra", "Sum" to "a+b", "Product" to "ab")
        val link = shareTopic(topic).second
        // Another run of the app: the topic is gone, one of the same name has an older card
        db.deleteTopic(topic)
        topic("Algebra", "Sum" to "old")
        // The import merges by name: the single Algebra topic ends with Sum replaced by a+b and
        // Product added, and no second topic is made.
        openLink(link)
        awaitToast(R.string.cards_share_loaded)
        assertEquals(1, db.fetchAllTopics().size)
        assertEquals(setOf("Sum" to "a+b", "Product" to "ab"), cardsOf("Algebra"))

        // A link to a file that was never uploaded gives the error toast.
        openLink("latexcards://share_topic/user/nobody/share_topic_1.json")
        awaitToast(R.string.cards_share_loaded_error)
    }

    @Test
    fun editedProfileIsKeptAndUploaded() {
        // The editor is reached through the home screen's menu, as a user would reach it.
        val activity = fromMenu(R.id.edit_profile_button, UpdateProfileActivity::class.java).get()
        activity.findViewById<EditText>(R.id.profile_username).setText("ada")
        activity.findViewById<EditText>(R.id.profile_avatar).setText("https://example.com/a.png")
        activity.findViewById<EditText>(R.id.profile_biography).setText("Maths")
        activity.findViewById<View>(R.id.save_button).performClick()
        awaitToast(R.string.profile_uploaded)

        val kept = UserService.getInstance(app).getUserProfile("")
        // u, a and b must equal the three typed values, in that order.
        assertEquals(listOf("ada", "https://example.com/a.png", "Maths"), listOf(kept.u, kept.a, kept.b))
        // Exactly one folder must exist under storage's user folder; single() fails otherwise.
        val file = File(storage, "user").listFiles()!!.single().resolve("share_user.json")
        val uploaded = Json.decodeFromString<ExportedProfile>(file.readText())
        // Copying i from the uploaded profile leaves every other field to be compared, so the kept
        // profile and the uploaded one must match in everything but i.
        assertEquals(kept.copy(i = uploaded.i), uploaded)
    }

    @Test
    fun sharingProfileShowsQrCodeAndSavesIt() {
        val (activity, link) = shareProfile()
        assertTrue(link, link.matches(Regex("latexcards://share_user/user/[^/]+/share_user\\.json")))
        assertTrue(File(storage, link.substringAfter("share_user/")).isFile)
        saveQrCode(activity, link)
    }

    @Test
    fun profileLinksOpenProfileWhoseTopicDownloads() {
        val topic = topic("Geometry", "Angle" to "\\alpha")
        // The topic is shared before the profile is made, so the profile can list it. It is
        // deleted before the profile opens, so the download must bring it back.
        shareTopic(topic)
        // Saved as the editor does when the avatar is left empty
        UserService.getInstance(app).setUserProfile(ExportedProfile("", "paul", "", ""))
        val link = shareProfile().second
        db.deleteTopic(topic)

        val activity = profileFrom(link)
        val header = row(activity.findViewById(R.id.recyclerView), 0)
        // With an empty avatar the header hides the avatar view and shows only the name.
        assertEquals(View.GONE, header.findViewById<View>(R.id.profile_avatar).visibility)
        assertEquals(listOf("paul"), Host.texts(header))
        val profile = activity.intent.getSerializableExtra("profile") as ExportedProfile
        // The profile in the intent must list the shared topic among t's n values.
        assertEquals(listOf("Geometry"), profile.t.map { it.n })
        // Both web forms, with and without www and a language segment, followed by the profile's
        // i, must open an equal profile.
        for (web in listOf("https://studydeck.example/user/", "https://www.studydeck.example/fr/user/")) {
            assertEquals(web, profile, profileFrom(web + profile.i).intent.getSerializableExtra("profile"))
        }

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 1 is the first topic after the header at 0. Its button downloads the topic, and done
        // becomes visible when that finishes.
        row(list, 1).findViewById<View>(R.id.button).performClick()
        assertTrue(Host.runUntil { row(list, 1).findViewById<View>(R.id.done).visibility == View.VISIBLE })
        assertEquals(setOf("Angle" to "\\alpha"), cardsOf("Geometry"))
    }

}
