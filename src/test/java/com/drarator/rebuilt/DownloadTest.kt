/*
 * Runs the whole download path in one Robolectric test. A quality is picked from the watch
 * screen's download dialog, the code waits for the catalog entry to reach done or failed, and the
 * saved MediaStore bytes are compared with the served file. Direct requestVideoDownload calls then
 * cover an expiring link, an error page, a link still broken after a refresh and a redirect to
 * plain http. For each, the case checks the stored error text, the lookup count and that no extra
 * Downloads row is left.
 */
package com.drarator.rebuilt

import android.net.Uri
import android.provider.MediaStore
import com.drarator.rebuilt.Screens.text
import com.drarator.standin.AppStart.Companion.idleUntil
import com.drarator.standin.StandInSite
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DownloadTest {
    @After
    fun tearDown() = Screens.closeAll()

    // WorkManager stays bound to the first test's application for the whole run, so every download
    // case runs in this one test.
    @Test
    fun downloadsWriteTheServedFileOrFailWithoutLeavingOne() {
        val activity = Screens.launch().get()
        val root = Screens.watch(activity, Screens.SEA)
        // The catalog is newest first, so this is always the download just requested.
        fun entry(): JSONObject = DownloadCatalog.entries(activity).first()
        fun finished(): JSONObject {
            // Fails the case if the entry never reaches a final state.
            assertTrue(idleUntil { entry().getString("state") in setOf("done", "failed") })
            return entry()
        }
        // Expected bytes come from the files the local site serves.
        fun media(name: String) = File("stubs/site/media/$name").readBytes()
        fun read(entry: JSONObject) =
            activity.contentResolver.openInputStream(Uri.parse(entry.getString("uri")))!!.use { it.readBytes() }
        fun downloads() = activity.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

        root.text("⬇ تحميل").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Two sources are listed in this order; item 0 is the 360p MP4.
        assertEquals(listOf("360p · صوت وصورة  ·  MP4", "240p · صوت وصورة  ·  WEBM"), (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it).toString() })
        shadowOf(dialog).clickOnItem(0)
        assertEquals("queued", entry().getString("state"))
        assertEquals("Download/DRARATOR", entry().getString("folder"))
        val done = finished()
        assertEquals(done.toString(), "done", done.getString("state"))
        assertArrayEquals(media("clip.mp4"), read(done))
        // A trailing slash is trimmed so the folder matches with or without one.
        activity.contentResolver.query(Uri.parse(done.getString("uri")), arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
            .use { it.moveToFirst() ; assertEquals("Download/DRARATOR", it.getString(0).trimEnd('/')) }

        // The link of the first lookup has expired: one more lookup gives a working one.
        val origin = StandInSite.start()
        val lookups = StandInSite.lookups(Screens.SEA)
        // The ?n=1 link serves once and then expires, so the worker must look the video up again.
        activity.requestVideoDownload(Screens.SEA, "رحلة إلى البحر", "240p", "$origin/expiring/clip.webm?n=1", "webm")
        val refreshed = finished()
        assertEquals("done", refreshed.getString("state"))
        assertArrayEquals(media("clip.webm"), read(refreshed))
        // Exactly one extra lookup for the refresh.
        assertEquals(lookups + 1, StandInSite.lookups(Screens.SEA))
        // Row count after the two successful downloads; the last assertion checks failures add
        // none.
        val files = downloads()

        // An error page in place of the file.
        Screens.watch(activity, Screens.KITCHEN)
        root.text("⬇ تحميل").performClick()
        // Item 1 is the source that answers with an error page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val rejected = finished()
        assertEquals("failed", rejected.getString("state"))
        assertEquals("المصدر أعاد صفحة خطأ بدل ملف فيديو. اختر الجودة مرة أخرى.", rejected.getString("error"))

        // Only one refresh: the refreshed link fails too.
        val brokenLookups = StandInSite.lookups(Screens.BROKEN)
        // The link fails, one lookup refreshes it, and the new link fails too with HTTP 404.
        activity.requestVideoDownload(Screens.BROKEN, "بث معطل", "360p", "$origin/expiring/clip.mp4?n=1", "mp4")
        assertEquals("تعذر بدء التنزيل: HTTP 404", finished().getString("error"))
        assertEquals(brokenLookups + 1, StandInSite.lookups(Screens.BROKEN))

        // A redirect to plain http is refused.
        activity.requestVideoDownload(Screens.SEA, "رحلة إلى البحر", "360p", "$origin/redirect/clip.mp4", "mp4")
        // The redirect target is plain http, so the download stops with this message.
        assertEquals("مصدر التنزيل غير آمن", finished().getString("error"))
        assertEquals(files, downloads())
    }
}
