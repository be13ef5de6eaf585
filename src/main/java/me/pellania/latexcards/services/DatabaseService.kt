/*
 * Keeps the app's folders, topics, cards and daily stats in one SQLite database, opened through
 * SQLiteOpenHelper and shared as a single instance through the companion. Folders and topics form
 * a tree through their parent column, where null means the top level, and each card points at its
 * topic. Child counts are not stored but computed by correlated subqueries on every read. Reads
 * open a raw cursor, map rows into model objects and close the cursor in finally, while each write
 * runs in its own transaction that is committed only if no exception was thrown. Errors are logged
 * and swallowed, so callers get null, an empty or partial list, or -1 instead of an exception.
 */
package me.pellania.latexcards.services

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import kotlin.random.Random
import me.pellania.latexcards.extensions.getAsString
import me.pellania.latexcards.models.Card
import me.pellania.latexcards.models.ExportedProfileFolder
import me.pellania.latexcards.models.ExportedProfileTopic
import me.pellania.latexcards.models.ExportedTopic
import me.pellania.latexcards.models.Folder
import me.pellania.latexcards.models.SingletonHolder
import me.pellania.latexcards.models.Stats
import me.pellania.latexcards.models.Topic
import java.util.Date

/**
 * Database name latexcards at version 4. Raising the version makes SQLiteOpenHelper call onUpgrade
 * with the stored version, so a schema change has to be added to both onCreate and onUpgrade.
 */
class DatabaseService private constructor(context: Context) : SQLiteOpenHelper(context, "latexcards", null, 4) {

    /**
     * The private constructor is handed to SingletonHolder, so instances are obtained through the
     * companion rather than by calling the constructor.
     */
    companion object : SingletonHolder<DatabaseService, Context>(::DatabaseService)

    /**
     * Table and column names are plain strings spliced into the SQL below. Renaming one changes
     * what every query expects but not the tables already on disk.
     */
    private val topics = "topics"
    private val cards = "cards"
    private val folders = "folders"
    private val stats = "stats"

    private val id = "id"
    private val name = "name"
    private val uploaded = "uploaded"
    /**
     * Correlated subquery: for each topics row it counts the cards whose topic equals that row's
     * id. It only works inside a query whose FROM is the topics table, as in fetchTopic,
     * fetchAllTopics, fetchTopics and fetchProfileTopics.
     */
    private val cardsCount = "(SELECT COUNT(*) FROM $cards WHERE $cards.topic = $topics.$id)"

    private val topic = "topic"
    private val title = "title"
    private val content = "content"
    private val lastSeen = "lastSeen"

    private val parent = "parent"
    /**
     * Counts the direct children of a folders row: topics whose parent is this folder plus folders
     * whose parent is this folder. The inner folders table is aliased as sub so its parent is not
     * confused with the outer row. Grandchildren are not counted, so a folder holding one
     * subfolder with five topics reports 1.
     */
    private val itemsCount =
        "(SELECT COUNT(*) FROM $topics WHERE $topics.$parent = $folders.$id) + (SELECT COUNT(*) FROM $folders AS sub WHERE sub.$parent = $folders.$id)"

    /**
     * day is the primary key of stats, so there is at most one row per day, and the three counters
     * hold that day's totals as added by incrementStats.
     */
    private val day = "day"
    private val seen = "seen"
    private val skipped = "skipped"
    private val created = "created"

    /**
     * Builds the full version-4 schema for a fresh install. onUpgrade is not run after onCreate,
     * so this has to match what onUpgrade produces from any older version.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(
            "CREATE TABLE $topics (" +
                    "$id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$name VARCHAR NOT NULL," +
                    "$parent INTEGER," +
                    "$uploaded BOOLEAN NOT NULL DEFAULT 0" +
                    ");"
        )
        db?.execSQL(
            "CREATE TABLE $cards (" +
                    "$id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$topic INTEGER NOT NULL," +
                    "$title VARCHAR NOT NULL," +
                    "$content VARCHAR NOT NULL," +
                    "$lastSeen LONG NOT NULL" +
                    ");"
        )
        db?.execSQL(
            "CREATE TABLE $folders (" +
                    "$id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "$name VARCHAR NOT NULL," +
                    "$parent INTEGER" +
                    ");"
        )
        db?.execSQL(
            "CREATE TABLE $stats (" +
                    "$day VARCHAR PRIMARY KEY," +
                    "$seen INTEGER NOT NULL," +
                    "$skipped INTEGER NOT NULL," +
                    "$created INTEGER NOT NULL" +
                    ");"
        )
    }

    /**
     * The steps are cumulative, not an else-if chain, and newVersion is never consulted. A
     * version-1 database gets the parent column and the folders table, then stats, then uploaded,
     * in that order.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db?.execSQL(
                "ALTER TABLE $topics ADD COLUMN $parent INTEGER;"
            )
            db?.execSQL(
                "CREATE TABLE $folders (" +
                        "$id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "$name VARCHAR NOT NULL," +
                        "$parent INTEGER" +
                        ");"
            )
        }
        if (oldVersion < 3) {
            db?.execSQL(
                "CREATE TABLE $stats (" +
                        "$day VARCHAR PRIMARY KEY," +
                        "$seen INTEGER NOT NULL," +
                        "$skipped INTEGER NOT NULL," +
                        "$created INTEGER NOT NULL" +
                        ");"
            )
        }
        // SQLite needs a non-null default to add a NOT NULL column, and DEFAULT 0 marks every
        // existing topic as not uploaded.
        if (oldVersion < 4) {
            db?.execSQL(
                "ALTER TABLE $topics ADD COLUMN $uploaded BOOLEAN NOT NULL DEFAULT 0;"
            )
        }
    }

    /**
     * Returns the folder with that id, or null when no row matches or the query fails. The column
     * order in the SELECT fixes the cursor indexes 0 to 3 read below.
     */
    fun fetchFolder(id: Long): Folder? {
        // ${this.id} is the column name, while the bare id is the parameter, bound as text through
        // the ? placeholder.
        val cursor = readableDatabase.rawQuery(
            "SELECT ${this.id}, $name, $parent, $itemsCount FROM $folders WHERE ${this.id} = ?",
            arrayOf(id.toString())
        )
        return try {
            if (cursor.moveToNext()) {
                // getLong returns a primitive, so isNull is checked first to keep a top-level
                // folder's parent as null.
                Folder(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    parent = if (cursor.isNull(2)) null else cursor.getLong(2),
                    itemsCount = cursor.getInt(3)
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchFolder)")
            null
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
    }

    /**
     * Same shape as fetchFolder for one topic. uploaded is stored as 0 or 1 and read as true only
     * for 1, and the card count comes from cardsCount.
     */
    fun fetchTopic(id: Long): Topic? {
        val cursor = readableDatabase.rawQuery(
            "SELECT ${this.id}, $name, $parent, $uploaded, $cardsCount FROM $topics WHERE ${this.id} = ?",
            arrayOf(id.toString())
        )
        return try {
            if (cursor.moveToNext()) {
                Topic(
                    id = cursor.getLong(0),
                    name = cursor.getString(1),
                    parent = if (cursor.isNull(2)) null else cursor.getLong(2),
                    uploaded = cursor.getInt(3) == 1,
                    cardsCount = cursor.getInt(4)
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchTopic)")
            null
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
    }

    /**
     * Lists the direct child folders of folder, or the top-level folders when folder is null. Two
     * queries are needed because parent = ? never matches NULL in SQL, so IS NULL has to be
     * spelled out.
     */
    fun fetchFolders(folder: Long?): List<Folder> {
        val cursor =
            if (folder != null)
                readableDatabase.rawQuery(
                    "SELECT $id, $name, $parent, $itemsCount FROM $folders WHERE $parent = ?",
                    arrayOf(folder.toString())
                )
            else readableDatabase.rawQuery(
                "SELECT $id, $name, $parent, $itemsCount FROM $folders WHERE $parent IS NULL",
                null
            )
        val list = mutableListOf<Folder>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    Folder(
                        id = cursor.getLong(0),
                        name = cursor.getString(1),
                        parent = if (cursor.isNull(2)) null else cursor.getLong(2),
                        itemsCount = cursor.getInt(3)
                    )
                )
            }
        } catch (e: Exception) {
            // A failure partway through the loop returns the rows read so far rather than an empty
            // list.
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchFolders)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * Returns every folder, with no parent filter and no items count, building each
     * ExportedProfileFolder from the id, name and parent columns in that order.
     */
    fun fetchProfileFolders(): List<ExportedProfileFolder> {
        val cursor = readableDatabase.rawQuery(
            "SELECT $id, $name, $parent FROM $folders",
            null
        )
        val list = mutableListOf<ExportedProfileFolder>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    ExportedProfileFolder(
                        i = cursor.getLong(0),
                        n = cursor.getString(1),
                        p = if (cursor.isNull(2)) null else cursor.getLong(2)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchFolders)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * Every topic regardless of parent, with its card count. Unlike fetchProfileTopics it does not
     * filter on uploaded.
     */
    fun fetchAllTopics(): List<Topic> {
        val cursor = readableDatabase.rawQuery(
            "SELECT $id, $name, $parent, $uploaded, $cardsCount FROM $topics",
            null
        )
        val list = mutableListOf<Topic>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    Topic(
                        id = cursor.getLong(0),
                        name = cursor.getString(1),
                        parent = if (cursor.isNull(2)) null else cursor.getLong(2),
                        uploaded = cursor.getInt(3) == 1,
                        cardsCount = cursor.getInt(4)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchAllTopics)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * Direct child topics of a folder, or the top-level topics for null. It is split into two
     * queries for the same NULL reason as fetchFolders.
     */
    fun fetchTopics(folder: Long?): List<Topic> {
        val cursor =
            if (folder != null)
                readableDatabase.rawQuery(
                    "SELECT $id, $name, $parent, $uploaded, $cardsCount FROM $topics WHERE $parent = ?",
                    arrayOf(folder.toString())
                )
            else readableDatabase.rawQuery(
                "SELECT $id, $name, $parent, $uploaded, $cardsCount FROM $topics WHERE $parent IS NULL",
                null
            )
        val list = mutableListOf<Topic>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    Topic(
                        id = cursor.getLong(0),
                        name = cursor.getString(1),
                        parent = if (cursor.isNull(2)) null else cursor.getLong(2),
                        uploaded = cursor.getInt(3) == 1,
                        cardsCount = cursor.getInt(4)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchTopics)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * Only topics whose uploaded flag has been set by updateUploaded are returned, together with
     * their parent and card count.
     */
    fun fetchProfileTopics(): List<ExportedProfileTopic> {
        val cursor = readableDatabase.rawQuery(
            "SELECT $id, $name, $parent, $cardsCount FROM $topics WHERE $uploaded = 1",
            null
        )
        val list = mutableListOf<ExportedProfileTopic>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    ExportedProfileTopic(
                        i = cursor.getLong(0),
                        n = cursor.getString(1),
                        p = if (cursor.isNull(2)) null else cursor.getLong(2),
                        c = cursor.getInt(3)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d(
                "LaTeX Cards",
                e.localizedMessage ?: "Error with database (in fetchProfileTopics)"
            )
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * All cards of one topic, in whatever order SQLite returns them, since there is no ORDER BY.
     */
    fun fetchCards(topic: Long): List<Card> {
        val cursor = readableDatabase.rawQuery(
            "SELECT $id, ${this.topic}, $title, $content, $lastSeen FROM $cards WHERE ${this.topic} = ?",
            arrayOf(topic.toString())
        )
        val list = mutableListOf<Card>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    Card(
                        id = cursor.getLong(0),
                        topic = cursor.getLong(1),
                        title = cursor.getString(2),
                        content = cursor.getString(3),
                        lastSeen = cursor.getLong(4)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchCards)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * Collects every topic under folder at any depth and returns up to limit of their cards,
     * smallest lastSeen first. For null, fetchFoldersRecursive yields all folders and the appended
     * null adds the top-level topics, so every topic takes part.
     */
    fun fetchOldestCards(limit: Int, folder: Long?): List<Card> {
        // The starting folder is appended after its descendants so that its own topics are
        // included. This also keeps the list non-empty, which reduce requires. For folder 5
        // holding folder 7, topics are fetched for 7 and then for 5 and concatenated.
        val allTopics = (fetchFoldersRecursive(folder, null).map { it.id } + folder)
            .map { fetchTopics(it) }
            .reduce { acc, list -> acc + list }
            .map { it.id.toString() }
            .toTypedArray()
        // One ? per topic id keeps the IN list bound as parameters: ids 3 and 8 give ?,?. The
        // limit is bound as the last argument, after the ids, matching the order of the
        // placeholders.
        val topicsWhereClause = allTopics.joinToString(",") { "?" }
        val cursor = readableDatabase.rawQuery(
            "SELECT $id, $topic, $title, $content, $lastSeen FROM $cards " +
                "WHERE $topic IN ($topicsWhereClause) ORDER BY $lastSeen LIMIT ?",
            allTopics + limit.toString(),
        )
        val list = mutableListOf<Card>()
        try {
            while (cursor.moveToNext()) {
                list.add(
                    Card(
                        id = cursor.getLong(0),
                        topic = cursor.getLong(1),
                        title = cursor.getString(2),
                        content = cursor.getString(3),
                        lastSeen = cursor.getLong(4)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchOldestCards)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * date() turns the stored day into YYYY-MM-DD text, and the range check is a text comparison,
     * inclusive at both ends. It only works if Date.getAsString() produces that same format. A day
     * that date() cannot parse becomes NULL and matches neither bound.
     */
    fun fetchStats(start: Date, end: Date): List<Stats> {
        val cursor = readableDatabase.rawQuery(
            "SELECT $day, $seen, $skipped, $created FROM $stats " +
                "WHERE date($day) >= ? " +
                "AND date($day) <= ?",
            arrayOf(start.getAsString(), end.getAsString())
        )
        val list = mutableListOf<Stats>()
        try {
            // Rows come back in whatever order SQLite picks, since there is no ORDER BY on day.
            while (cursor.moveToNext()) {
                list.add(
                    Stats(
                        day = cursor.getString(0),
                        seen = cursor.getInt(1),
                        skipped = cursor.getInt(2),
                        created = cursor.getInt(3)
                    )
                )
            }
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in fetchStats)")
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        return list
    }

    /**
     * Inserts a new folder and returns its row id. A folder whose id is not -1 is taken as already
     * stored, and its id is returned without writing. On failure the transaction rolls back and -1
     * is returned, the same value an unsaved folder carries.
     */
    fun createFolder(folder: Folder): Long {
        if (folder.id != -1L) return folder.id
        writableDatabase.beginTransaction()
        var result: Long = -1
        try {
            val cv = ContentValues()
            cv.put(name, folder.name.trim())
            // Putting a null parent stores SQL NULL, which places the folder at the top level.
            cv.put(parent, folder.parent)
            // insertOrThrow throws on a failed insert instead of returning -1. The catch logs it,
            // so setTransactionSuccessful is skipped.
            result = writableDatabase.insertOrThrow(folders, null, cv)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in createFolder)")
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls the insert back.
            writableDatabase.endTransaction()
        }
        return result
    }

    /**
     * Same flow as createFolder for topics. uploaded is not put here, so the column default 0
     * applies.
     */
    fun createTopic(topic: Topic): Long {
        if (topic.id != -1L) return topic.id
        writableDatabase.beginTransaction()
        var result: Long = -1
        try {
            val cv = ContentValues()
            // The trimmed name matches the TRIM comparison importTopic uses to find an existing
            // topic, so a name like ' Algebra ' is stored as 'Algebra'.
            cv.put(name, topic.name.trim())
            cv.put(parent, topic.parent)
            result = writableDatabase.insertOrThrow(topics, null, cv)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in createTopic)")
        } finally {
            writableDatabase.endTransaction()
        }
        return result
    }

    /**
     * Same flow for cards. Title and content are trimmed, lastSeen is stored as given, and the
     * topic id is not checked against the topics table.
     */
    fun createCard(card: Card): Long {
        if (card.id != -1L) return card.id
        writableDatabase.beginTransaction()
        var result: Long = -1
        try {
            val cv = ContentValues()
            cv.put(topic, card.topic)
            cv.put(title, card.title.trim())
            cv.put(content, card.content.trim())
            cv.put(lastSeen, card.lastSeen)
            result = writableDatabase.insertOrThrow(cards, null, cv)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in createCard)")
        } finally {
            writableDatabase.endTransaction()
        }
        return result
    }

    /**
     * Rewrites the name and parent of the row with folder.id. An id with no row updates nothing
     * and raises no error.
     */
    fun updateFolder(folder: Folder) {
        writableDatabase.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put(name, folder.name.trim())
            cv.put(parent, folder.parent)
            writableDatabase.update(folders, cv, "$id = ?", arrayOf(folder.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in updateFolder)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Changes only name and parent; uploaded is left as stored, so renaming or moving a topic
     * keeps its flag.
     */
    fun updateTopic(topic: Topic) {
        writableDatabase.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put(name, topic.name.trim())
            cv.put(parent, topic.parent)
            writableDatabase.update(topics, cv, "$id = ?", arrayOf(topic.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in updateTopic)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Sets uploaded to 1 for the topic's id. No method in this class sets it back to 0.
     */
    fun updateUploaded(topic: Topic) {
        writableDatabase.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put(uploaded, 1)
            writableDatabase.update(topics, cv, "$id = ?", arrayOf(topic.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in updateUploaded)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Writes topic, title, content and lastSeen from the card, so it can also move a card to
     * another topic.
     */
    fun updateCard(card: Card) {
        writableDatabase.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put(topic, card.topic)
            cv.put(title, card.title.trim())
            cv.put(content, card.content.trim())
            cv.put(lastSeen, card.lastSeen)
            writableDatabase.update(cards, cv, "$id = ?", arrayOf(card.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in updateCard)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Stamps the row with the current time in milliseconds, moving the card to the end of
     * fetchOldestCards' ordering. Only the row changes; the passed card object keeps its old
     * lastSeen.
     */
    fun updateLastSeen(card: Card) {
        writableDatabase.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put(lastSeen, System.currentTimeMillis())
            writableDatabase.update(cards, cv, "$id = ?", arrayOf(card.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in updateLastSeen)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Deletes depth-first: subfolders recursively, then this folder's topics with their cards,
     * then the folder row. Each delete commits in its own transaction, so a failure partway leaves
     * everything deleted up to that point.
     */
    fun deleteFolder(folder: Folder) {
        fetchFolders(folder.id).forEach { deleteFolder(it) }
        fetchTopics(folder.id).forEach { deleteTopic(it) }
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(folders, "$id = ?", arrayOf(folder.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in deleteFolder)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Deletes the topic's cards one at a time, each in its own transaction, before removing the
     * topic row.
     */
    fun deleteTopic(topic: Topic) {
        fetchCards(topic.id).forEach { deleteCard(it) }
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(topics, "$id = ?", arrayOf(topic.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in deleteTopic)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Removes one card by id; an id with no row affects nothing.
     */
    fun deleteCard(card: Card) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(cards, "$id = ?", arrayOf(card.id.toString()))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d("LaTeX Cards", e.localizedMessage ?: "Error with database (in deleteCard)")
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * The count methods use queryNumEntries, a plain row count over the whole table with no
     * filter.
     */
    fun countFolders(): Long = DatabaseUtils.queryNumEntries(readableDatabase, folders)

    fun countTopics(): Long = DatabaseUtils.queryNumEntries(readableDatabase, topics)

    fun countCards(): Long = DatabaseUtils.queryNumEntries(readableDatabase, cards)

    /**
     * Gives every card a random lastSeen so that fetchOldestCards returns them in a shuffled
     * order. All ids are read first and the cursor closed, then every update runs in one
     * transaction, so either all cards change or none does.
     */
    fun randomizeCards() {
        val cursor = readableDatabase.rawQuery("SELECT $id FROM $cards", null)
        val ids = mutableListOf<Long>()
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0))
            }
        } catch (e: Exception) {
            Log.d(
                "LaTeX Cards",
                e.localizedMessage ?: "Error with database (in randomizeCards)"
            )
        } finally {
            if (!cursor.isClosed) cursor.close()
        }
        writableDatabase.beginTransaction()
        try {
            ids.forEach { id ->
                val cv = ContentValues()
                val now = System.currentTimeMillis()
                // Random.nextLong(now) draws from 0 up to but not including the current time in
                // milliseconds, so every new value lies in the past; now is read again for each
                // card.
                cv.put(lastSeen, Random.nextLong(now))
                writableDatabase.update(cards, cv, "${this.id} = ?", arrayOf(id.toString()))
            }
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d(
                "LaTeX Cards",
                e.localizedMessage ?: "Error with database (in randomizeCards)"
            )
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Merges an ExportedTopic into the database. The topic is found by comparing each stored name,
     * trimmed, with the trimmed topic.n, and is created when none matches. Cards are then matched
     * by trimmed title: a match gets its content replaced, otherwise a new card is created with
     * lastSeen set to now.
     */
    fun importTopic(topic: ExportedTopic) {
        val cursor = readableDatabase.rawQuery(
            "SELECT $id FROM $topics WHERE TRIM($name) = ?",
            arrayOf(topic.n.trim())
        )
        // A failed lookup is treated like no match, because the elvis after the try then falls
        // through to createTopic.
        val topicId = try {
            // moveToFirst takes the first row if several stored names trim to the same value.
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        } catch (e: Exception) {
            Log.d(
                "LaTeX Cards",
                e.localizedMessage ?: "Error with database (in importTopic)"
            )
            null
        } finally {
            if (!cursor.isClosed) cursor.close()
        } ?: createTopic(Topic(name = topic.n))
        // Existing cards are read once before the loop, and cards created inside it are not added
        // to this list. Two incoming cards with the same trimmed title therefore both get created.
        val createdCards = fetchCards(topicId)
        topic.c.forEach { card ->
            val createdCard = createdCards.firstOrNull { it.title.trim() == card.t.trim() }
            if (createdCard != null) {
                // Content is assigned untrimmed here, and updateCard trims it when writing. The
                // card's lastSeen is kept, so updating a card does not reset its place in review
                // order.
                createdCard.content = card.c
                updateCard(createdCard)
            } else {
                createCard(
                    Card(
                        topic = topicId,
                        title = card.t,
                        content = card.c,
                        lastSeen = System.currentTimeMillis()
                    )
                )
            }
        }
    }

    /**
     * Returns every folder below root, each followed directly by its own descendants, running one
     * fetchFolders query per folder visited. The folder whose id equals removing is skipped
     * together with its whole subtree, and null skips nothing. If top-level A contains B and
     * removing is A's id, neither A nor B appears.
     */
    fun fetchFoldersRecursive(root: Long?, removing: Long?): List<Folder> {
        val list = mutableListOf<Folder>()
        fetchFolders(root).forEach {
            if (removing == null || it.id != removing) {
                list.add(it)
                list.addAll(fetchFoldersRecursive(it.id, removing))
            }
        }
        return list
    }

    /**
     * Adds the given deltas to today's row, creating the row if there is none. The day key comes
     * from Date.getAsString(), the same form fetchStats compares against.
     */
    fun incrementStats(seen: Int, skipped: Int, created: Int) {
        // Get actual day
        val today = Date().getAsString()

        // Query the database
        val cursor = readableDatabase.rawQuery(
            "SELECT $day, ${this.seen}, ${this.skipped}, ${this.created} FROM $stats WHERE $day = ?",
            arrayOf(today)
        )

        // Get the stats
        val stats = try {
            // day is the primary key, so at most one row exists for today.
            if (cursor.moveToNext()) {
                Stats(
                    day = cursor.getString(0),
                    seen = cursor.getInt(1),
                    skipped = cursor.getInt(2),
                    created = cursor.getInt(3)
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.d(
                "LaTeX Cards",
                e.localizedMessage ?: "Error with database (in incrementStats:1)"
            )
            null
        } finally {
            if (!cursor.isClosed) cursor.close()
        }

        // Insert or update
        writableDatabase.beginTransaction()
        try {
            val cv = ContentValues()
            cv.put(day, today)
            // Missing counters start at 0. With no row, a call with seen 1, skipped 0, created 2
            // inserts 1, 0, 2, and a later call with seen 1 updates that row to 2, 0, 2.
            cv.put(this.seen, (stats?.seen ?: 0) + seen)
            cv.put(this.skipped, (stats?.skipped ?: 0) + skipped)
            cv.put(this.created, (stats?.created ?: 0) + created)
            // An existing row is updated by its day key; otherwise a new row is inserted.
            // insertOrThrow throws if the day key already exists, and the catch logs that.
            if (stats != null) writableDatabase.update(this.stats, cv, "$day = ?", arrayOf(today))
            else writableDatabase.insertOrThrow(this.stats, null, cv)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            Log.d(
                "LaTeX Cards",
                e.localizedMessage ?: "Error with database (in incrementStats:2)"
            )
        } finally {
            writableDatabase.endTransaction()
        }
    }

}
