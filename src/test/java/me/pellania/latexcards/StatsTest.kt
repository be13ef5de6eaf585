/*
 * Checks the statistics features: the counts and per-day bar graph on StatsActivity, the home
 * widget's link to its RemoteViews service, the colour of each widget cell, and the date helpers
 * behind them. Stats rows come from stats(): today's through the database's own incrementStats and
 * older days by direct insert, with dates formatted by day(). Tests that change the default locale
 * rely on tearDown to restore the one captured when the test instance was built.
 */
package me.pellania.latexcards

import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViewsAdapter
import android.widget.Spinner
import androidx.core.content.ContextCompat
import me.pellania.latexcards.activities.StatsActivity
import me.pellania.latexcards.extensions.getAsString
import me.pellania.latexcards.extensions.getDays
import me.pellania.latexcards.extensions.getNextStartOfWeek
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.Topic
import me.pellania.latexcards.services.DatabaseService
import me.pellania.latexcards.services.StatsWidgetRemoteViewsFactory
import me.pellania.latexcards.services.StatsWidgetService
import me.pellania.latexcards.widgets.StatsWidget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StatsTest {

    private lateinit var ctx: Context
    private lateinit var db: DatabaseService
    /**
     * Captured for each test instance before any test changes the default, since JUnit builds a
     * new instance for each test.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        Host.start()
        ctx = RuntimeEnvironment.getApplication()
        db = DatabaseService.getInstance(ctx)
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    /**
     * The date that many days before now, formatted by getAsString (as 2024-03-03 in the last
     * test), which is the form given to the stats table's day column.
     */
    private fun day(daysAgo: Int): String =
        Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }.time.getAsString()

    /** Today's row through incrementStats, older rows (daysAgo to seen, skipped, created) straight into the table. */
    private fun stats(today: Triple<Int, Int, Int>, older: Map<Int, Triple<Int, Int, Int>>) {
        // incrementStats writes only today's row, which is why older days are inserted directly.
        // insertOrThrow makes any rejected insert fail the test.
        db.incrementStats(today.first, today.second, today.third)
        older.forEach { (daysAgo, v) ->
            db.writableDatabase.insertOrThrow("stats", null, ContentValues().apply {
                put("day", day(daysAgo)); put("seen", v.first); put("skipped", v.second); put("created", v.third)
            })
        }
    }

    @Test
    fun statsScreen_showsCountsAndOneBarPerDayFollowingTheChosenField() {
        // Two folders (Algebra inside Maths), one topic and three cards give the expected counts.
        val parent = db.createFolder(Folder(-1, "Maths", null, 0))
        db.createFolder(Folder(-1, "Algebra", parent, 0))
        val topic = db.createTopic(Topic(name = "Groups", parent = parent))
        repeat(3) { db.createCard(Card(topic = topic, title = "c$it", content = "x", lastSeen = 0)) }
        // Seen is 4 today and 2 yesterday; skipped is 1 today and 4 yesterday.
        stats(today = Triple(4, 1, 0), older = mapOf(1 to Triple(2, 4, 0)))

        val activity = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        assertTrue(Host.texts(activity).containsAll(listOf("Folders: 2", "Topics: 1", "Cards: 3")))

        val graph = activity.findViewById<LinearLayout>(R.id.graph)
        // Bar heights are compared with the graph's own height, which the tallest bar fills.
        val full = graph.layoutParams.height
        fun bars() = (0 until graph.childCount).map { graph.getChildAt(it) }
            .map { it.contentDescription.toString() to it.layoutParams.height }
        fun expect(today: Int, yesterday: Int) {
            val bars = bars()
            // One bar a day, day after day through today, over about 17 weeks
            val days = bars.map { it.first.substringBefore(":") }
            // Days must run one after another and end with today: of n bars, bar k is day(n-1-k).
            assertEquals(days.indices.map { day(days.size - 1 - it) }, days)
            // Between 113 and 119 bars is 16 full weeks plus 1 to 7 days.
            assertTrue(bars.size in 113..119)
            assertEquals(listOf(yesterday, today), bars.takeLast(2).map { it.second })
            assertTrue(bars.dropLast(2).all { it.second == 0 })
        }
        // Seen is shown first. Its maximum is 4, so today's 4 fills the height and yesterday's 2
        // fills half.
        expect(today = full, yesterday = full / 2)

        activity.findViewById<Spinner>(R.id.field_spinner).setSelection(1) // skipped
        // Idling runs the selection's work posted on the main looper before the bars are read
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        // For skipped the maximum is yesterday's 4, so today's 1 gives a quarter of the height.
        expect(today = full / 4, yesterday = full)
    }

    @Test
    fun widget_onUpdateSetsTheGridAdapterToTheStatsService() {
        val manager = shadowOf(AppWidgetManager.getInstance(ctx))
        // setRemoteAdapter only applies under an AppWidgetHostView, which Robolectric gives on a fresh apply
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        // Creating the widget runs its update. With recreation on, the grid is read from a freshly
        // applied view.
        val id = manager.createWidget(StatsWidget::class.java, R.layout.stats_widget)
        val grid = manager.getViewFor(id).findViewById<GridView>(R.id.gridView)
        assertEquals(R.id.empty_view, grid.emptyView.id)
        val intent = (grid.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        assertEquals(StatsWidgetService::class.java.name, intent.component!!.className)
        // The -1 default makes a missing widget id extra fail the check.
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun widgetFactory_coloursCellsByLevelColumnPerWeek() {
        // A locale whose week does not end today, so the last column has cells past today
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK)
        // If today is Saturday, a US week (Sunday first) would end today, so France's Monday-first
        // week is used instead; on any other day the US week runs past today.
        Locale.setDefault(if (tomorrow == Calendar.SUNDAY) Locale.FRANCE else Locale.US)
        // totals: today 8 (max), 1 day ago 5, 2 days ago 3, 3 days ago 1
        stats(today = Triple(8, 0, 0), older = mapOf(1 to Triple(1, 2, 2), 2 to Triple(0, 3, 0), 3 to Triple(0, 0, 1)))
        // Ranked by total, the maximum 8 gets the darkest colour and 5, 3 and 1 get lighter ones.
        // Every other listed day expects accentDisabled.
        val levels = mapOf(day(0) to R.color.accentDark, day(1) to R.color.accent, day(2) to R.color.accentLight, day(3) to R.color.accentVeryLight)

        // onCreate and then onDataSetChanged load the stats before count and getViewAt are read.
        val factory = StatsWidgetRemoteViewsFactory(ctx).apply { onCreate(); onDataSetChanged() }
        val days = factory.stats.map { it.day }
        assertEquals(day(0), days.last())
        // count is a whole number of seven-cell columns, so it covers the stats plus one to six
        // cells past today.
        val columns = factory.count / 7
        assertTrue(factory.count - days.size in 1..6)
        for (position in 0 until factory.count) {
            // Cells fill row by row, but days run down each column. With 17 columns, position 18
            // is row 1, column 1, so its day index is 1*7+1 = 8.
            val index = position % columns * 7 + position / columns // days run down each column
            // A cell past the last stat day must be transparent.
            val expected = days.getOrNull(index)?.let { levels[it] ?: R.color.accentDisabled } ?: android.R.color.transparent
            // The RemoteViews are applied to a real view, so the colour filter on the background
            // can be read.
            val cell = factory.getViewAt(position).apply(ctx, FrameLayout(ctx)).findViewById<ImageView>(R.id.background)
            assertEquals("cell $position", ContextCompat.getColor(ctx, expected), (cell.colorFilter as android.graphics.PorterDuffColorFilter).color)
        }
    }

    @Test
    fun dateHelpers_weekStartsStrictlyAfterInTheLocale_dayRangesIncludeBothEnds() {
        val start = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 3, 15, 30) } // a Sunday
        for (locale in listOf(Locale.US, Locale.FRANCE)) {
            Locale.setDefault(locale)
            for (offset in 0..6) {
                val date = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, offset) }.time
                // Read in the default locale just set, so firstDayOfWeek is that locale's.
                val next = Calendar.getInstance().apply { time = date.getNextStartOfWeek() }
                // Hours ahead: from Sunday 15:30, the US gives the next Sunday at 00:00, 152.5
                // hours later, and France gives Monday at 00:00, 8.5 hours later. A date on the
                // first day itself moves a full week on, never zero.
                val ahead = (next.timeInMillis - date.time) / 3_600_000.0
                assertTrue("$locale +$offset", ahead > 0 && ahead <= 7 * 24)
                assertEquals(next.firstDayOfWeek, next.get(Calendar.DAY_OF_WEEK))
                // Hour plus minute is zero only at midnight, since neither can be negative.
                assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE))
            }
        }
        // Two days on from the start gives three dates, because both ends are included.
        val days = start.time.getDays(Date(start.timeInMillis + 2 * 86_400_000L))
        assertEquals(listOf("2024-03-03", "2024-03-04", "2024-03-05"), days.map { it.getAsString() })
    }

}
