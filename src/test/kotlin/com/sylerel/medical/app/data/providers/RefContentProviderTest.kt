/*
 * Checks each content provider path against the fixture data. Before every test the database is
 * freshly installed with the full-text index, and each check reads one column through Host.rows.
 */
package com.sylerel.medical.app.data.providers

import android.content.ContentValues
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import com.sylerel.medical.app.Host.BASE
import com.sylerel.medical.app.Host.install
import com.sylerel.medical.app.Host.rows

@RunWith(RobolectricTestRunner::class)
class RefContentProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Before
    fun installDatabase() {
        install(withFulltextSearch = true)
    }

    @Test
    fun titlesAndCategories() {
        assertEquals(listOf("Anaemia", "Aspirin", "Influenza", "Paracetamol"), rows("titles"))
        assertEquals(listOf("Diseases", "Drugs"), rows("categories"))
        // category_id selects the children of that category.
        assertEquals(listOf("Analgesics"), rows("categories?category_id=1"))
    }

    @Test
    fun detailByIdAndByUrl() {
        assertEquals(listOf("Relieves pain and fever."), rows("detail/2", "content"))
        assertEquals(listOf("Influenza"), rows("detail_by_url/influenza"))
    }

    @Test
    fun searchByNameOrInTheText() {
        // Name search is a substring LIKE: 'in' occurs in Aspirin and Influenza.
        assertEquals(listOf("Aspirin", "Influenza"), rows("search?filter=in&search_by_name=1"))
        assertEquals(listOf("Aspirin", "Paracetamol"), rows("search?filter=fever&search_by_fulltext=1"))
        // With both flags the tests are ORed, so the text match on Anaemia joins the name matches,
        // each title listed once and sorted by name.
        assertEquals(listOf("Anaemia", "Aspirin", "Influenza"), rows("search?filter=in&search_by_name=1&search_by_fulltext=1"))
    }

    @Test
    fun aFavouriteIsAddedFoundAndRemoved() {
        // Insert answers with the same favorite Uri it was given.
        assertEquals(Uri.parse("$BASE/favorite/2"), resolver.insert(Uri.parse("$BASE/favorite/2"), ContentValues()))

        assertEquals(listOf("2"), rows("favorite/2", "_id", arrayOf("_id")))
        assertEquals(listOf("Paracetamol"), rows("titles?favorites=true"))
        assertEquals(listOf("Paracetamol"), rows("favorites?favorites=true"))
        // Delete returns the number of rows removed.
        assertEquals(1, resolver.delete(Uri.parse("$BASE/favorite/2"), null, null))
        assertEquals(listOf<String>(), rows("favorite/2", "_id"))
    }

    @Test
    fun historyListsTheLatestVisitFirst() {
        // Visits 1, 3, 1 list Aspirin first because its latest visit is the newest, then
        // Influenza; the repeated visit collapses into one row.
        for (id in listOf(1, 3, 1)) resolver.insert(Uri.parse("$BASE/history_iem/$id"), ContentValues())

        assertEquals(listOf("Aspirin", "Influenza"), rows("history"))
    }

    @Test
    fun blocksImagesAndWatchLater() {
        assertEquals(listOf("Fever, cough, aching muscles."), rows("block_content/2", "content"))
        // Images come in _id order, not by name.
        assertEquals(listOf("aspirin_tablet.png", "aspirin_formula.png"), rows("list_images4item/1"))
        // Watch-later titles come in watch_later row order, not by name.
        assertEquals(listOf("Influenza", "Anaemia"), rows("watch_later"))
    }

    @Test
    fun typesOfEveryPath() {
        // Collection paths share the dir type and single-row paths the item type.
        for (path in listOf("titles", "search", "favorites", "history", "list_images4item/1", "watch_later", "categories")) {
            assertEquals("vnd.android.cursor.dir/titles", resolver.getType(Uri.parse("$BASE/$path")))
        }
        for (path in listOf("detail/1", "favorite/1", "detail_by_url/aspirin", "history_iem/1", "block_content/1", "title/1")) {
            assertEquals("vnd.android.cursor.item/detail", resolver.getType(Uri.parse("$BASE/$path")))
        }
    }
}
