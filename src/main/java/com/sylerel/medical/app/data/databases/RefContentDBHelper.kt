/*
 * Keeps one cached SQLiteDatabase over the reference file unzipped from assets. openDataBase opens
 * it once under the object's lock and attaches the full-text file if one is present, and every
 * query and write goes through it. unzipFromAssets closes that connection before copying, so the
 * next open reads the new file. initDatabase, and initFTS after it, must therefore run before any
 * query, and fts is attached only at the first open after its copy. Reads return raw Cursors that
 * the caller must close.
 */
package com.sylerel.medical.app.data.databases

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

import com.sylerel.medical.app.data.providers.RefContentProvider
import com.sylerel.medical.app.data.unzip.ProcessNotify
import com.sylerel.medical.app.utils.FeaturesUtils

import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * The reference database, unzipped from assets into the database path by initDatabase, with the
 * full-text index that initFTS installs attached as "fts". It is never created empty: openDataBase
 * throws until the copy is installed.
 */
class RefContentDBHelper(private val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {
    /**
     * Set by openDataBase and cleared by close, so the helper holds at most one connection at a
     * time.
     */
    private var dataBase: SQLiteDatabase? = null

    /**
     * openDataBase opens the file itself rather than through getWritableDatabase, so these hooks
     * take no part in it and it never checks the version number.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    fun openDataBase(): SQLiteDatabase = dataBase ?: SQLiteDatabase.openDatabase(
            context.getDatabasePath(DB_NAME).path, null, SQLiteDatabase.OPEN_READWRITE).also {
        val fts = context.getDatabasePath(FeaturesUtils.ftsResourceName)
        // The attach happens only if the index file exists at this open; an index copied later is
        // seen only after close and a new open.
        if (fts.exists()) it.execSQL("ATTACH DATABASE ? AS fts", arrayOf(fts.path))
        dataBase = it
    }

    @Synchronized
    override fun close() {
        dataBase?.close()
        // Clearing the field makes the next openDataBase reopen the file, which is how a newly
        // unzipped copy gets picked up.
        dataBase = null
        super.close()
    }

    fun initDatabase(notify: ProcessNotify) = unzipFromAssets(DB_NAME, notify)

    fun initFTS(notify: ProcessNotify) = unzipFromAssets(FeaturesUtils.ftsResourceName, notify)

    private fun unzipFromAssets(name: String, notify: ProcessNotify) {
        // Closes first so the file is not overwritten under a live connection, and so the attach
        // is redone on the next open.
        close()
        notify.setProgress(name, 0)
        val target = context.getDatabasePath(name)
        // The databases folder may not exist yet on a fresh install.
        target.parentFile?.mkdirs()
        // Only the first entry is copied, whatever its name. An empty archive or a failed write
        // throws, and then progress never reaches 100.
        ZipInputStream(context.assets.open("$name.zip")).use { zip ->
            zip.nextEntry ?: throw IOException("$name.zip holds no file")
            target.outputStream().use { zip.copyTo(it) }
        }
        notify.setProgress(name, 100)
    }

    /**
     * Throws SQLiteException when the tables, or the full-text index if asked for, cannot be read.
     */
    fun testDataBase(usingExternalFts: Boolean) {
        val tables = listOf("categories", "items", "blocks", "images", "watch_later", "favorites", "history")
        // fts.texts resolves only when the index was attached, so asking for it without the file
        // fails.
        for (table in if (usingExternalFts) tables + "fts.texts" else tables) {
            // count(*) makes SQLite read each table, and use closes every cursor.
            query("SELECT count(*) FROM $table").use { it.moveToFirst() }
        }
    }

    fun getAllTitles(favorites: Boolean): Cursor = query("SELECT _id, name FROM items" +
            (if (favorites) " WHERE _id IN (SELECT _id FROM favorites)" else "") + " ORDER BY name")

    fun getCategories(parentId: Int): Cursor =
            query("SELECT _id, name FROM categories WHERE parent_id = ? ORDER BY name", parentId)

    fun getDetail(id: Int): Cursor = query("SELECT _id, name, url, content FROM items WHERE _id = ?", id)

    fun getDetailByUrl(url: String?): Cursor =
            query("SELECT _id, name, url, content FROM items WHERE url = ?", url.orEmpty())

    /**
     * Titles whose name holds the filter, or whose text matches it in the full-text index, or both.
     */
    fun search(filter: String?, byName: Boolean, byFulltext: Boolean): Cursor {
        // The constant false term keeps the WHERE valid when neither flag is set, and the query
        // then returns no rows. With filter 'in' and both flags the clause is 0 OR name LIKE
        // '%in%' OR _id IN (... MATCH 'in'), so an item is listed when either test holds.
        val where = mutableListOf("0")
        // Filled in the same branches as where, so the placeholders and their values stay in the
        // same order.
        val args = mutableListOf<Any>()
        if (byName) {
            where += "name LIKE ?"
            args += "%${filter.orEmpty()}%"
        }
        if (byFulltext) {
            where += "_id IN (SELECT docid FROM fts.texts WHERE texts MATCH ?)"
            args += filter.orEmpty()
        }
        return query("SELECT _id, name FROM items WHERE ${where.joinToString(" OR ")} ORDER BY name", *args.toTypedArray())
    }

    fun getFavorite(id: Int, projection: Array<String>?): Cursor =
            openDataBase().query("favorites", projection, "_id = ?", arrayOf("$id"), null, null, null)

    fun addFavorite(id: Int): Uri? {
        // Adding the same id a second time is ignored rather than failing, and the Uri is returned
        // either way.
        openDataBase().insertWithOnConflict("favorites", null, ContentValues().apply { put("_id", id) },
                SQLiteDatabase.CONFLICT_IGNORE)
        return itemUri("favorite", id)
    }

    fun delFavorite(id: Int): Int = openDataBase().delete("favorites", "_id = ?", arrayOf("$id"))

    fun add2history(id: Int): Uri? {
        // Each visit adds a row, so repeats are kept. Visits to 1, 3, 1 give item 1 a latest row
        // of 3 and item 3 a latest row of 2, so historyTitles lists item 1 first.
        openDataBase().insert("history", null, ContentValues().apply { put("item_id", id) })
        return itemUri("history_iem", id)
    }

    /** Titles visited, each once, the latest visit first. */
    val historyTitles: Cursor
        get() = query("SELECT i._id, i.name FROM history h JOIN items i ON i._id = h.item_id " +
                "GROUP BY i._id ORDER BY MAX(h._id) DESC")

    fun getBlockContent(id: Int): Cursor = query("SELECT _id, item_id, content FROM blocks WHERE _id = ?", id)

    fun getListImages4Item(id: Int): Cursor = query("SELECT _id, name FROM images WHERE item_id = ? ORDER BY _id", id)

    val watchLaterList: Cursor
        get() = query("SELECT i._id, i.name FROM watch_later w JOIN items i ON i._id = w.item_id ORDER BY w._id")

    /**
     * Every argument is bound as its toString text, so Ints arrive as strings.
     */
    private fun query(sql: String, vararg args: Any): Cursor =
            openDataBase().rawQuery(sql, args.map { it.toString() }.toTypedArray())

    /**
     * Builds the provider Uri for a path and an id, for example favorite/2.
     */
    private fun itemUri(path: String, id: Int): Uri = Uri.parse("content://${RefContentProvider.AUTHORITY}/$path/$id")

    companion object {
        const val DB_NAME = "dictionary"
    }
}
