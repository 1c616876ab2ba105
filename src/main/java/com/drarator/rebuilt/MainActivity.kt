/*
 * Builds the home screen in code: a trending feed fetched on a single worker thread, with row
 * thumbnails fetched on a two-thread pool, and a bottom mini bar, all inside one FrameLayout root.
 * The watch view is created lazily and inserted at index 1, between home (index 0) and the mini
 * bar, so the bar stays drawn above it. Back presses and the watch view's exit runnable both go
 * through leaveWatch. leaveWatch docks playback into the mini bar's surface when playback is
 * requested, and otherwise closes the watch; restoreWatch and closeWatch undo the dock. onStop
 * sets a shared-preferences flag and onStart clears it, handing playback to and from audio-only
 * background mode. The public methods are called back by the watch view for the next feed item,
 * suggestions, picture-in-picture and WorkManager downloads.
 */
package com.drarator.rebuilt

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.startup.AppInitializer
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManagerInitializer

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Home list of videos, with the watch screen over it and a mini bar that keeps a docked video
 * playing above the list.
 */
class MainActivity : Activity() {
    /**
     * Runs only the feed fetch; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * At most two thumbnails download at once; the rest wait in the pool's queue.
     */
    private val images = Executors.newFixedThreadPool(2)
    private lateinit var root: FrameLayout
    private lateinit var home: LinearLayout
    private lateinit var feedState: TextView
    private lateinit var rows: LinearLayout
    private lateinit var miniBar: LinearLayout
    private lateinit var miniSurface: FrameLayout
    private lateinit var miniTitle: TextView
    private lateinit var miniPlay: TextView
    /**
     * Null until a video is opened or running playback is reconnected; closeWatch and onDestroy
     * reset it.
     */
    private var watch: NativeWatchView? = null
    /**
     * True while the watch view is hidden and its video plays inside miniSurface; set by
     * leaveWatch, cleared by restoreWatch and closeWatch.
     */
    private var docked = false
    /**
     * Holds only items whose URL yields a video id (see showFeed), in feed order, which
     * playNextFromFeed walks.
     */
    private var feed: List<StreamInfoItem> = emptyList()
    /**
     * The watch view gets this as its way out, and onBackPressed runs the same runnable, so both
     * paths dock or close identically.
     */
    private val exit = Runnable { leaveWatch() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before loadFeed queues the kiosk request below.
        NewPipe.init(HttpDownloader())
        root = FrameLayout(this)
        home = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL ; setBackgroundColor(Color.WHITE) ; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        feedState = label("جارٍ تحميل الفيديوهات...", 13f, 0xff666666.toInt()).apply { setPadding(dp(15), dp(10), dp(15), dp(8)) }
        home.addView(feedState)
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 lets the list take all the height left under the state label.
        home.addView(ScrollView(this).apply { addView(rows) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(home, FrameLayout.LayoutParams(-1, -1))

        miniBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL ; gravity = Gravity.CENTER_VERTICAL ; setBackgroundColor(0xff14161e.toInt())
            visibility = View.GONE
            setOnClickListener { restoreWatch() }
        }
        miniSurface = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        miniBar.addView(miniSurface, LinearLayout.LayoutParams(dp(114), -1))
        miniTitle = label("", 14f, Color.WHITE).apply { maxLines = 2 ; ellipsize = TextUtils.TruncateAt.END ; setPadding(dp(10), 0, dp(10), 0) }
        miniBar.addView(miniTitle, LinearLayout.LayoutParams(0, -2, 1f))
        miniPlay = label("▶", 22f, Color.WHITE).apply { gravity = Gravity.CENTER ; contentDescription = "تشغيل أو إيقاف" ; setOnClickListener { watch?.toggleMiniPlayback() } }
        miniBar.addView(miniPlay, LinearLayout.LayoutParams(dp(48), -1))
        miniBar.addView(label("✕", 20f, Color.WHITE).apply { gravity = Gravity.CENTER ; contentDescription = "إغلاق المشغّل" ; setOnClickListener { closeWatch() } }, LinearLayout.LayoutParams(dp(48), -1))
        // Added after home so it draws on top; its 64dp overlap the bottom of the list.
        root.addView(miniBar, FrameLayout.LayoutParams(-1, dp(64), Gravity.BOTTOM))
        setContentView(root)

        // A new activity takes over playback that is still running (from the background or an
        // earlier activity).
        PlaybackCore.peek()?.currentMediaItem?.let { item ->
            watchView().reconnectExisting(item.mediaId, item.mediaMetadata.title?.toString().orEmpty(), item.mediaMetadata.artist?.toString().orEmpty())
            // docked is still false here, so this only shows the watch view and hides home.
            showWatch()
        }
        // Loads even when playback was reconnected, so the list is ready once the watch screen is
        // left.
        loadFeed()
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(15) is 22.5 + 0.5 = 23.
     */
    private fun dp(x: Int): Int = (x * resources.displayMetrics.density + 0.5f).toInt()

    private fun label(value: String, size: Float, color: Int) = TextView(this).apply {
        text = value ; textSize = size ; setTextColor(color) ; gravity = Gravity.CENTER_VERTICAL
    }

    private fun loadFeed() {
        // The isDestroyed checks drop results that arrive after the activity is gone.
        worker.execute {
            try {
                val items = KioskInfo.getInfo("https://www.youtube.com/feed/trending").relatedItems
                runOnUiThread { if (!isDestroyed) showFeed(items) }
            } catch (error: Exception) {
                runOnUiThread {
                    // Long messages are cut to 120 characters; a null message falls back to a
                    // generic word.
                    if (!isDestroyed) feedState.text = "تعذر تحميل قائمة الفيديوهات: ${error.message?.take(120) ?: "خطأ"}"
                }
            }
        }
    }

    private fun showFeed(items: List<StreamInfoItem>) {
        // Filtering here is what lets the click listener and playNextFromFeed assert videoId(...)
        // non-null.
        feed = items.filter { videoId(it.url) != null }
        feedState.text = if (feed.isEmpty()) "لا توجد فيديوهات حاليًا" else "الفيديوهات الرائجة"
        // A later call replaces the rows instead of appending.
        rows.removeAllViews()
        for (item in feed) {
            rows.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL ; gravity = Gravity.CENTER_VERTICAL ; setPadding(dp(10), dp(7), dp(10), dp(9))
                val image = ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP ; setBackgroundColor(0xffeeeeee.toInt()) }
                // Only the first thumbnail is tried; with none, the grey background stays.
                item.thumbnails.firstOrNull()?.url?.let { url ->
                    images.execute {
                        try {
                            val connection = URL(url).openConnection() as HttpURLConnection
                            connection.connectTimeout = 6000 ; connection.readTimeout = 6000
                            // The connection is closed even if decoding throws; an undecodable
                            // body gives a null bitmap, which leaves the grey background.
                            val bitmap = try { connection.inputStream.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
                            runOnUiThread { if (!isDestroyed) image.setImageBitmap(bitmap) }
                        } catch (_: Exception) {}
                    }
                }
                addView(image, LinearLayout.LayoutParams(dp(148), dp(85)))
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL ; setPadding(dp(11), dp(2), dp(11), dp(2))
                    addView(label(item.name, 15f, 0xff191919.toInt()).apply { maxLines = 3 ; ellipsize = TextUtils.TruncateAt.END })
                    addView(label(item.uploaderName.orEmpty(), 12f, 0xff777777.toInt()).apply { setPadding(0, dp(6), 0, 0) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                setOnClickListener { openVideo(videoId(item.url)!!, item.name, item.uploaderName.orEmpty()) }
            })
        }
    }

    /**
     * Takes the 11 id characters after ?v=, &v=, youtu.be/ or /shorts/, e.g.
     * watch?v=abcdefghijk&t=5 gives abcdefghijk; a URL with none of these gives null.
     */
    private fun videoId(url: String): String? =
        Regex("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)

    /**
     * Index 1 puts the view above home but under miniBar, also when recreated after closeWatch.
     */
    private fun watchView(): NativeWatchView = watch ?: NativeWatchView(this, exit).also {
        watch = it
        root.addView(it, 1, FrameLayout.LayoutParams(-1, -1))
    }

    private fun showWatch() {
        // The view must leave the mini surface before it is shown full size.
        if (docked) restoreWatch()
        watch?.visibility = View.VISIBLE
        home.visibility = View.GONE
    }

    private fun openVideo(id: String, title: String, channel: String) {
        watchView().openVideo(id, title, channel)
        showWatch()
    }

    private fun leaveWatch() {
        val view = watch ?: return
        // Docks only when a video is loaded or pending and playback is requested; a paused or
        // empty player is released instead.
        if (view.hasLoadedOrPendingVideo() && view.isPlaybackRequested()) {
            // Position is saved before the view moves into the mini surface.
            view.savePlaybackPosition()
            view.dockIntoMini(miniSurface)
            docked = true
            view.visibility = View.GONE
            miniTitle.text = view.currentVideoTitle()
            // Brings the bar's play glyph in line with the player at the moment of docking.
            onMiniPlaybackChanged(view.isPlayingVideo())
            miniBar.visibility = View.VISIBLE
            home.visibility = View.VISIBLE
        } else closeWatch()
    }

    private fun closeWatch() {
        // Release before removal; the next openVideo builds a fresh view.
        watch?.let { it.release() ; root.removeView(it) }
        watch = null
        docked = false
        miniBar.visibility = View.GONE
        home.visibility = View.VISIBLE
    }

    private fun restoreWatch() {
        // Without a watch view there is nothing to restore.
        val view = watch ?: return
        docked = false
        miniBar.visibility = View.GONE
        view.restoreFromMini()
        view.visibility = View.VISIBLE
        home.visibility = View.GONE
    }

    /**
     * Pause glyph while playing, play glyph otherwise; leaveWatch also calls it on docking.
     */
    fun onMiniPlaybackChanged(playing: Boolean) {
        miniPlay.text = if (playing) "Ⅱ" else "▶"
    }

    fun playFromWatch(url: String, name: String, uploader: String) {
        // URLs without a recognisable id are ignored.
        videoId(url)?.let { openVideo(it, name, uploader) }
    }

    fun playNextFromFeed(videoId: String, recentIds: Set<String>): Boolean {
        // First feed item that is neither the current video nor in recentIds: feed [A, B, C],
        // current A, recent {B} gives C; false when none is left.
        val next = feed.firstOrNull { videoId(it.url).let { id -> id != videoId && id !in recentIds } } ?: return false
        openVideo(videoId(next.url)!!, next.name, next.uploaderName.orEmpty())
        return true
    }

    /**
     * Brings a docked video back to full size before picture-in-picture.
     */
    fun prepareWatchForPip() = showWatch()

    fun requestVideoDownload(videoId: String, title: String, quality: String, url: String, ext: String) {
        val request = OneTimeWorkRequest.Builder(VideoDownloadWorker::class.java)
            .addTag(VideoDownloadWorker.TAG)
            .setInputData(Data.Builder()
                .putString(VideoDownloadWorker.K_URL, url)
                .putString(VideoDownloadWorker.K_TITLE, title)
                .putString(VideoDownloadWorker.K_QUALITY, quality)
                .putString(VideoDownloadWorker.K_VIDEO, videoId)
                .putString(VideoDownloadWorker.K_EXT, ext)
                .build())
            .build()
        // The catalog entry is keyed by the request id and registered before enqueueing, so it
        // already reads queued when the work starts.
        DownloadCatalog.register(this, request.id.toString(), title, quality, Environment.DIRECTORY_DOWNLOADS + "/DRARATOR")
        // Initializes WorkManager on demand through App Startup and enqueues on the instance it
        // returns.
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java).enqueue(request)
        Toast.makeText(this, "بدأ تنزيل الفيديو · $quality", Toast.LENGTH_SHORT).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = watch
        // Order matters: fullscreen is left first, then an undocked video is docked or closed, and
        // only then does back leave the activity.
        when {
            view != null && view.isFullScreen() -> view.exitFullScreen()
            view != null && view.hasVideo() && !docked -> exit.run()
            else -> super.onBackPressed()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        watch?.onPictureInPictureChanged(isInPictureInPictureMode)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        watch?.onScreenChanged()
    }

    override fun onStart() {
        super.onStart()
        val preferences = getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE)
        // Set by onStop when audio was kept playing in the background; read and cleared once here.
        if (preferences.getBoolean("bg_resume_requested", false)) {
            PlaybackCore.setAudioOnlyBackground(false)
            watch?.onReturnedToForeground()
            preferences.edit().putBoolean("bg_resume_requested", false).apply()
        }
    }

    override fun onStop() {
        val view = watch
        // Every stop saves the position, whether or not audio continues.
        view?.savePlaybackPosition()
        // Only when the watch view keeps audio playing is the resume flag stored and the core
        // switched to audio-only.
        if (view != null && view.keepAudioInBackground()) {
            getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).edit().putBoolean("bg_resume_requested", true).apply()
            PlaybackCore.setAudioOnlyBackground(true)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Playback is stopped only when audio is not kept in the background, so background audio
        // outlives the activity.
        watch?.let { it.release(stopPlayback = !it.keepAudioInBackground()) }
        watch = null
        // shutdownNow interrupts fetches in flight; late callbacks are already dropped by the
        // isDestroyed checks.
        worker.shutdownNow()
        images.shutdownNow()
        super.onDestroy()
    }
}
