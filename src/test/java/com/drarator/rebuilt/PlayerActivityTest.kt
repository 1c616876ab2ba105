/*
 * Robolectric tests of PlayerActivity opened with a videoId extra. They cover the format list and
 * a format switch that keeps the position, the landscape layout and the back button, the message
 * for a malformed id, and both ad WebViews.
 */
package com.drarator.rebuilt

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.drarator.rebuilt.Screens.all
import com.drarator.standin.AppStart.Companion.idleUntil
import com.drarator.standin.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlayerActivityTest {
    @After
    fun tearDown() = Screens.closeAll()

    /**
     * setup() runs create, start and resume on an intent that carries the id and a fixed title.
     */
    private fun open(id: String) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("videoId", id).putExtra("videoTitle", "عنوان")).setup()

    @Test
    fun formatsAreListedAndTheChosenOnePlaysFromTheSamePosition() {
        AppStart.host()
        val controller = open(Screens.SEA)
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.playerStatus)
        val qualities = activity.findViewById<Spinner>(R.id.qualities)
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        assertTrue(idleUntil { status.text == "يعمل مشغل DRARATOR الأصلي" })
        // Adaptive HLS comes first, then the muxed 360p and 240p streams, then the video-only 720p
        // paired with audio.
        assertEquals(listOf("AUTO · HLS حسب سرعة الإنترنت", "360p · صوت وصورة", "240p · صوت وصورة", "720p · فيديو + صوت"),
            (0 until qualities.count).map { qualities.getItemAtPosition(it).toString() })
        // The shown title comes from the looked-up page, not from the videoTitle extra passed to
        // open.
        assertEquals("رحلة إلى البحر", activity.findViewById<TextView>(R.id.videoTitle).text.toString())
        assertTrue(idleUntil { player.currentPosition > 3_000 })
        // Index 1 is the 360p entry, and its source must start at or after the three seconds
        // already played.
        qualities.setSelection(1)
        assertTrue(idleUntil { player.playbackState == Player.STATE_READY && status.text == "يعمل مشغل DRARATOR الأصلي" })
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/media/clip.mp4"))
        assertTrue(player.currentPosition >= 3_000)

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.videoTitle).visibility)
        activity.findViewById<View>(R.id.back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anInvalidIdShowsItsMessageAndLoadsNothing() {
        val activity = open("bad id").get()
        assertEquals("معرّف الفيديو غير صالح", activity.findViewById<TextView>(R.id.playerStatus).text.toString())
        // A null adapter means no format list was built for the malformed id.
        assertNull(activity.findViewById<Spinner>(R.id.qualities).adapter)
    }

    @Test
    fun bothAdSlotsLoad() {
        val player = open("bad id").get()
        // The player screen's ad slot loads even for a malformed id, and each slot's HTML carries
        // its own label.
        assertTrue(shadowOf(player.findViewById<WebView>(R.id.playerAdSlot)).lastLoadDataWithBaseURL.data.contains("إعلان · 2"))
        val root = Screens.watch(Screens.launch().get(), Screens.SEA)
        // The first WebView in layout order on the watch screen is its ad strip.
        val strip = root.all().first { it is WebView } as WebView
        assertTrue(shadowOf(strip).lastLoadDataWithBaseURL.data.contains("إعلان · 9"))
    }
}
