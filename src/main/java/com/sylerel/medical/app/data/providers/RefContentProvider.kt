/*
 * Exposes the app's reference database to content resolvers by mapping URI paths to integer codes
 * and dispatching each query, insert or delete to the shared repository helper held by the
 * application object. Each operation fetches that helper, opens its database, then matches the
 * URI. For single-record routes, the last path segment is parsed as an integer id. getType uses
 * the same codes to report directory or item MIME types, while update changes nothing and returns
 * 0.
 */
package com.sylerel.medical.app.data.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.utils.Log

class RefContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        return true
    }

    /**
     * List codes map to the directory MIME type and single-record codes to the item type; any
     * other code, including NO_MATCH for an unknown path, throws.
     */
    override fun getType(uri: Uri): String {
        return when (uriMatcher.match(uri)) {
            TITLES, SEARCH, FAVORITES, HISTORY, LIST_IMAGES4ITEM, WATCH_LATER, CATEGORIES -> "vnd.android.cursor.dir/titles"
            DETAIL, FAVORITE, DETAIL_BY_URL, HISTORY_ITEM, BLOCK, TITLE -> "vnd.android.cursor.item/detail"
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * Any exception, including a failed open or a non-numeric id, is logged and
     * reported as a null cursor. An unmatched URI also yields null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        try {
            var cursor: Cursor? = null
            // The helper is shared application state; every call opens its database before
            // dispatch, and the provider never closes it.
            val helper = MyApplication.get().repoData.value
            helper.openDataBase()
            when (uriMatcher.match(uri)) {
                // Only the exact string "true" turns the favorites filter on; an absent or
                // different value passes false.
                TITLES -> cursor = helper.getAllTitles("true" == uri.getQueryParameter("favorites"))
                // lastPathSegment is the text matched by "*", so detail/42 gives id 42; a
                // non-numeric segment throws and is caught below.
                DETAIL -> cursor = helper.getDetail(uri.lastPathSegment!!.toInt())
                // The two search flags depend only on whether the parameters are present, whatever
                // their value, so "search_by_name=0" still enables name search.
                SEARCH -> cursor = helper.search(uri.getQueryParameter("filter"),
                        null != uri.getQueryParameter("search_by_name"),
                        null != uri.getQueryParameter("search_by_fulltext"))
                FAVORITES -> cursor = helper.getAllTitles("true" == uri.getQueryParameter("favorites"))
                FAVORITE -> cursor = helper.getFavorite(uri.lastPathSegment!!.toInt(), projection)
                DETAIL_BY_URL -> cursor = helper.getDetailByUrl(uri.lastPathSegment)
                HISTORY -> cursor = helper.historyTitles
                HISTORY_ITEM -> {
                }
                BLOCK -> cursor = helper.getBlockContent(uri.lastPathSegment!!.toInt())
                LIST_IMAGES4ITEM -> cursor = helper.getListImages4Item(uri.lastPathSegment!!.toInt())
                WATCH_LATER -> cursor = helper.watchLaterList
                // A missing category_id defaults to 0; a non-numeric value throws
                // NumberFormatException, which is caught below and returns null.
                CATEGORIES -> cursor = helper.getCategories(uri.getQueryParameter("category_id")?.toInt() ?: 0)
            }
            return cursor
        } catch (e: Exception) {
            Log.e("RefContentProvider", e) { "query failed for uri: $uri" }
            return null
        }
    }

    /**
     * Returns the helper's URI for FAVORITE or HISTORY_ITEM and null for other codes; unlike
     * query, exceptions here reach the caller.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val helper = MyApplication.get().repoData.value
        helper.openDataBase()
        val id = uri.lastPathSegment!!.toInt()
        when (uriMatcher.match(uri)) {
            FAVORITE -> return helper.addFavorite(id)
            HISTORY_ITEM -> return helper.add2history(id)
        }
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    /**
     * Only FAVORITE removes rows and returns the helper's count; every other URI leaves data
     * unchanged and returns 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        var deleted = 0
        val helper = MyApplication.get().repoData.value
        helper.openDataBase()
        when (uriMatcher.match(uri)) {
            FAVORITE -> deleted = helper.delFavorite(uri.lastPathSegment!!.toInt())
        }
        return deleted
    }

    companion object {
        const val AUTHORITY = "com.soft24hours.dictionaries.dictionary25.base"

        /**
         * Built once when the companion initializes; a "*" segment matches exactly one path
         * segment of any text.
         */
        private val uriMatcher = buildUriMatcher()
        private fun buildUriMatcher(): UriMatcher {
            val matcher = UriMatcher(UriMatcher.NO_MATCH)
            matcher.addURI(AUTHORITY, "titles", TITLES)
            matcher.addURI(AUTHORITY, "categories", CATEGORIES)
            matcher.addURI(AUTHORITY, "detail/*", DETAIL)
            matcher.addURI(AUTHORITY, "title/*", TITLE)
            matcher.addURI(AUTHORITY, "detail_by_url/*", DETAIL_BY_URL)
            matcher.addURI(AUTHORITY, "search", SEARCH)
            matcher.addURI(AUTHORITY, "favorites", FAVORITES)
            matcher.addURI(AUTHORITY, "favorite/*", FAVORITE)
            matcher.addURI(AUTHORITY, "history", HISTORY)
            matcher.addURI(AUTHORITY, "history_iem/*", HISTORY_ITEM)
            matcher.addURI(AUTHORITY, "block_content/*", BLOCK)
            matcher.addURI(AUTHORITY, "watch_later", WATCH_LATER)
            matcher.addURI(AUTHORITY, "list_images4item/*", LIST_IMAGES4ITEM)
            return matcher
        }

        /**
         * These values only need to be distinct, because they are compared solely against
         * uriMatcher results.
         */
        private const val TITLES = 1
        private const val DETAIL = 2
        private const val SEARCH = 3
        private const val FAVORITES = 4
        private const val FAVORITE = 5
        private const val DETAIL_BY_URL = 6
        private const val HISTORY = 7
        private const val HISTORY_ITEM = 8
        private const val BLOCK = 9
        private const val TITLE = 10
        private const val LIST_IMAGES4ITEM = 12
        private const val WATCH_LATER = 14
        private const val CATEGORIES = 15
    }
}
