/*
 * Checks DownloadCatalog in the Robolectric application context for ordering, updates, removal and
 * the cap on kept entries.
 */
package com.drarator.rebuilt

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadCatalogTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun ids() = DownloadCatalog.entries(context).map { it.getString("id") }

    @Test
    fun entriesComeNewestFirstAndAreUpdatedAndForgotten() {
        DownloadCatalog.register(context, "a", "A", "360p", "Download/DRARATOR")
        DownloadCatalog.register(context, "b", "B", "720p", "Download/DRARATOR")
        DownloadCatalog.update(context, "a", "done", "content://media/1", null)
        // Empty strings in a later update leave the stored uri as it was, as the uri assertion
        // below shows.
        DownloadCatalog.update(context, "a", "done", "", "")
        assertEquals(listOf("b", "a"), ids())
        // Newest first, so the earlier-registered "a" sits at index 1.
        val a = DownloadCatalog.entries(context)[1]
        assertEquals("done", a.getString("state"))
        assertEquals("content://media/1", a.getString("uri"))
        assertEquals("queued", DownloadCatalog.entries(context)[0].getString("state"))
        DownloadCatalog.forget(context, "a")
        assertEquals(listOf("b"), ids())
    }

    @Test
    fun atMost300AreKeptAndTheOldestGoFirst() {
        // 305 registrations keep only the newest 300: id0 to id4 are dropped, so id304 comes first
        // and id5 last.
        repeat(305) { DownloadCatalog.register(context, "id$it", "T", "360p", "Download/DRARATOR") }
        val ids = ids()
        assertEquals(300, ids.size)
        assertEquals("id304", ids.first())
        assertEquals("id5", ids.last())
    }
}
