/*
 * Plays a video whose 11-character id comes in the launching intent. onCreate checks the id, binds
 * an ExoPlayer to the PlayerView and passes the watch page to load. load extracts stream info on
 * one background thread and posts the results back to the UI thread. options turns that info into
 * an ordered list of playable choices, which fills the quality spinner. choose builds the matching
 * Media3 source for a choice and carries the playback position across switches, while resize
 * toggles between a portrait layout and a full-screen landscape one.
 */
package com.drarator.rebuilt

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import java.util.concurrent.Executors

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfo

@OptIn(UnstableApi::class)
class PlayerActivity : Activity() {
    private lateinit var view: PlayerView
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var quality: Spinner
    private lateinit var advert: WebView
    private lateinit var player: ExoPlayer

    /**
     * Extraction does network work off the UI thread, and a single thread means queued loads run
     * one at a time; onDestroy shuts it down with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Written only on the UI thread inside load's callback, and the spinner rows use the same
     * order, so a spinner position is an index into this list.
     */
    private val formats = mutableListOf<Format>()
    /**
     * -1 means nothing has played yet, which tells choose not to carry over a playback position.
     */
    private var selected = -1
    /**
     * Stays false until the spinner has an adapter, so selection callbacks fired before any
     * formats exist are ignored.
     */
    private var ready = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Keeps the display awake for as long as this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        view = findViewById(R.id.playerView)
        title = findViewById(R.id.videoTitle)
        status = findViewById(R.id.playerStatus)
        quality = findViewById(R.id.qualities)
        advert = findViewById(R.id.playerAdSlot)
        findViewById<Button>(R.id.back).setOnClickListener { finish() }

        setupAdvert()

        player = ExoPlayer.Builder(this).build()
        view.player = player
        view.useController = true
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                status.text = "تعذر تشغيل المصدر الحالي: ${error.errorCodeName}"
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Only the ready state changes the status; buffering or ended keep the last
                // message, such as the one choose writes.
                if (state == Player.STATE_READY) {
                    status.text = "يعمل مشغل DRARATOR الأصلي"
                }
            }
        })
        quality.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, row: View?, position: Int, id: Long) {
                // After load calls choose(0), the spinner's own callback for row 0 arrives with
                // selected already 0, so the stream is not rebuilt twice.
                if (ready && selected != position) choose(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // A missing extra becomes an empty string, which then fails the id check below.
        val id = intent.getStringExtra("videoId").orEmpty()
        // Exactly 11 letters, digits, underscores or hyphens; on failure onCreate returns before
        // loading and before resize runs.
        if (!id.matches(Regex("[A-Za-z0-9_-]{11}"))) {
            status.text = "معرّف الفيديو غير صالح"
            return
        }
        title.text = intent.getStringExtra("videoTitle").orEmpty().ifBlank { "DRARATOR" }
        status.text = "جارٍ البحث عن مصادر التشغيل..."
        // The downloader must be registered before StreamInfo.getInfo runs on the worker.
        NewPipe.init(HttpDownloader())
        load("https://www.youtube.com/watch?v=$id")
        resize()
    }

    private fun setupAdvert() {
        AdSlots.loadInto(advert, 2)
    }

    private fun load(page: String) {
        // The activity may be finishing by the time the network answers, so every UI update goes
        // through runOnUiThread and first checks isFinishing and isDestroyed.
        worker.execute {
            try {
                val info = StreamInfo.getInfo(page)
                // Any age limit above zero ends the load without offering a single format.
                if (info.ageLimit > 0) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) status.text = "لا يمكن تشغيل هذا المحتوى المقيد بالعمر"
                    }
                    return@execute
                }
                val found = options(info)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    title.text = info.name
                    // Clearing first makes a new result replace the list rather than append to it.
                    formats.clear()
                    formats.addAll(found)
                    if (formats.isEmpty()) {
                        status.text = "لم تتوفر روابط تشغيل مناسبة للفيديو"
                        return@runOnUiThread
                    }
                    quality.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        formats.map { it.label }
                    )
                    // ready must be true before choose(0) so that later spinner callbacks are
                    // honoured.
                    ready = true
                    choose(0)
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        status.text = "مصدر الفيديو غير متاح: ${error.message?.take(120) ?: "خطأ"}"
                    }
                }
            }
        }
    }

    /**
     * Order of choices: HLS, then DASH, then combined streams from tallest to shortest, then
     * paired video-only streams; row 0 is therefore the first adaptive source when one exists.
     */
    private fun options(info: StreamInfo): List<Format> {
        val result = mutableListOf<Format>()
        // A null, blank or non-https URL is skipped.
        info.hlsUrl.takeIf { !it.isNullOrBlank() && it.startsWith("https://") }?.let {
            result += Format("AUTO · HLS حسب سرعة الإنترنت", it, mime = MimeTypes.APPLICATION_M3U8)
        }
        info.dashMpdUrl.takeIf { !it.isNullOrBlank() && it.startsWith("https://") }?.let {
            result += Format("AUTO · DASH حسب سرعة الإنترنت", it, mime = MimeTypes.APPLICATION_MPD)
        }

        // Streams flagged video-only are excluded here because they are handled below with a
        // separate audio track.
        info.videoStreams
            .filter { it.isUrl && it.content.startsWith("https://") && !it.isVideoOnly }
            .sortedByDescending { it.height }
            .forEach { result += Format("${it.resolution} · صوت وصورة", it.content) }

        val audio = info.audioStreams
            .filter { it.isUrl && it.content.startsWith("https://") }

        // Pair each video-only stream with the best audio of the same container, else the best audio overall.
        info.videoOnlyStreams
            .filter { it.isUrl && it.content.startsWith("https://") }
            .sortedByDescending { it.height }
            .forEach { video ->
                val preferWebm = video.format?.name.orEmpty().contains("WEBM")
                // Example: a WEBM video with only non-WEBM audio available gets an empty first
                // filter and falls back to the highest-bitrate audio overall.
                val partner = audio
                    .filter { it.format?.name.orEmpty().contains("WEBM") == preferWebm }
                    .maxByOrNull { it.averageBitrate }
                    ?: audio.maxByOrNull { it.averageBitrate }
                // With no https audio at all, video-only streams are dropped.
                if (partner != null) {
                    result += Format("${video.resolution} · فيديو + صوت", video.content, partner.content)
                }
            }
        // The key joins the video URL with the audio URL, and the first occurrence wins, so
        // earlier categories take precedence.
        return result.distinctBy { "${it.url}|${it.audio}" }
    }

    private fun choose(position: Int) {
        if (position !in formats.indices) return
        // The current position is read only once something has played; a position of 0 is not
        // sought later.
        val previous = if (selected >= 0) player.currentPosition else 0L
        selected = position
        val format = formats[position]
        // Cross-protocol redirects are allowed, so an https URL that redirects to http still
        // loads.
        val factory = DefaultDataSource.Factory(
            this,
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        )
        // Only the two adaptive mime types get their own source type; every other value goes to
        // the progressive branch.
        val source = when (format.mime) {
            MimeTypes.APPLICATION_M3U8 -> HlsMediaSource.Factory(factory).createMediaSource(
                MediaItem.Builder().setUri(format.url).setMimeType(MimeTypes.APPLICATION_M3U8).build()
            )
            MimeTypes.APPLICATION_MPD -> DashMediaSource.Factory(factory).createMediaSource(
                MediaItem.Builder().setUri(format.url).setMimeType(MimeTypes.APPLICATION_MPD).build()
            )
            else -> {
                val first = progressive(factory, format.url)
                // When an audio URL is present, MergingMediaSource plays the video and audio URLs
                // together as one item.
                format.audio?.let { MergingMediaSource(first, progressive(factory, it)) } ?: first
            }
        }
        status.text = "جارٍ تشغيل ${format.label}"
        player.setMediaSource(source)
        player.prepare()
        // Seeking after prepare keeps the viewer's place when they switch quality mid-video.
        if (previous > 0L) player.seekTo(previous)
        player.playWhenReady = true
        // Syncs the spinner when choose is called from code; the resulting callback finds selected
        // equal to position and does nothing.
        if (quality.selectedItemPosition != position) quality.setSelection(position)
    }

    private fun progressive(factory: DefaultDataSource.Factory, url: String) =
        ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(url))

    private fun resize() {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        view.layoutParams = view.layoutParams.apply {
            // Portrait height is 240 dp converted to pixels; for example, a density of 2.75 gives
            // 660 px.
            height = if (landscape) ViewGroup.LayoutParams.MATCH_PARENT else (240 * resources.displayMetrics.density).toInt()
        }
        // In landscape, every view except the player is hidden.
        val secondary = if (landscape) View.GONE else View.VISIBLE
        title.visibility = secondary
        quality.visibility = secondary
        status.visibility = secondary
        advert.visibility = secondary
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (landscape) {
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else 0
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resize()
    }

    override fun onDestroy() {
        // The view is detached before the player is released; pending worker callbacks still check
        // isDestroyed after shutdownNow.
        view.player = null
        player.release()
        advert.destroy()
        worker.shutdownNow()
        super.onDestroy()
    }
}
