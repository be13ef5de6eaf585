package me.pellania.latexcards

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import me.pellania.latexcards.activities.ImportWebTopicActivity
import me.pellania.latexcards.models.ExportedCard
import me.pellania.latexcards.models.ExportedTopic
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studydeck.StudyWebApiServer

@RunWith(RobolectricTestRunner::class)
class WebTest {

    private lateinit var server: StudyWebApiServer

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, read back later through server.port.
        server = StudyWebApiServer(0).start()
        System.setProperty("apirequest.baseUrl", "http://127.0.0.1:${server.port}")
        Host.start()
    }

    @After
    fun tearDown() = server.stop()

    /** Sends a request to the stand-in server; answers its status and body. */
    private fun request(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${server.port}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        body?.let { connection.doOutput = true; connection.outputStream.use { it.write(body.toByteArray()) } }
        val code = connection.responseCode
        // Error statuses are read from errorStream, because HttpURLConnection's inputStream throws
        // for them.
        return code to (if (code < 400) connection.inputStream else connection.errorStream).reader().readText()
    }

    @Test
    fun webImportSendsTheChosenTopic() {
        topic("Calculus", "Limit" to "\\lim")
        val main = openLink("latexcards://web_import/decks/7/topics")
        // peek keeps the intent queued so next can consume it; this copy is the request that the
        // result answers.
        val request = shadowOf(main).peekNextStartedActivity()
        val chooser = next(main, ImportWebTopicActivity::class.java)
        row(chooser.findViewById(R.id.recyclerView), 0).performClick()
        assertTrue(chooser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        // Hands the chooser's result back to the home screen, as Android does when the chooser
        // finishes.
        shadowOf(main).receiveResult(request, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        awaitToast(R.string.topics_share_uploaded)

        val (code, body) = request("GET", "/decks/7/topics")
        assertEquals(200, code)
        assertEquals(ExportedTopic("Calculus", listOf(ExportedCard("Limit", "\\lim"))), ExportedTopic.parse(JSONObject(body)))
    }

    @Test
    fun webDownloadImportsMergingByNameAndMissingOneFails() {
        // The raw string holds two backslashes before lim, which JSON reads as one, giving the
        // same text as the Kotlin literal "\\lim".
        val sent = """{"n":"Calculus","c":[{"t":"Limit","c":"\\lim"},{"t":"Series","c":"\\sum"}]}"""
        assertEquals(201, request("POST", "/topics/1", sent).first)
        // A local topic of the same name with an older Limit card must be merged into, leaving one
        // topic.
        topic("Calculus", "Limit" to "old")
        openLink("latexcards://web_download/topics/1")
        awaitToast(R.string.cards_share_loaded)
        assertEquals(1, db.fetchAllTopics().size)
        assertEquals(setOf("Limit" to "\\lim", "Series" to "\\sum"), cardsOf("Calculus"))

        // Nothing was posted as topic 2, so its download fails.
        openLink("latexcards://web_download/topics/2")
        awaitToast(R.string.cards_share_loaded_error)
    }

}
