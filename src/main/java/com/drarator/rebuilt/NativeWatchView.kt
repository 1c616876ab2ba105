/*
 * Builds the video watch screen: a black viewport with the shared player's surface, a transparent
 * gesture layer and overlaid controls, then an ad strip and a scrolling pane with title, actions
 * and suggested videos. openVideo resolves stream info on a background executor, using a small
 * shared cache, and options turns it into an ordered list of Source entries; choose turns one
 * entry into a Media3 MediaSource on the shared player. Player.Listener callbacks drive the icons,
 * clock, autoplay and recovery: a failed source is marked and the next unmarked one is tried, and
 * the last step re-resolves stream info through refreshPausedSource. Every asynchronous result
 * captures the current ticket and is dropped if the ticket has changed, which happens on a new
 * video, a reconnect or release. release stops the executors and detaches the listener, and it
 * stops playback only when asked to.
 */
package com.drarator.rebuilt

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * The view is itself a vertical LinearLayout. host supplies activity hooks such as playFromWatch,
 * requestVideoDownload and the picture-in-picture calls, and exit runs when the back arrow is
 * pressed outside fullscreen. The lint suppression covers the gesture layer's touch listener,
 * which consumes events without calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
class NativeWatchView(private val host: MainActivity, private val exit: Runnable) : LinearLayout(host) {

    /**
     * A non-null audio means url is a video-only stream that choose merges with that audio track.
     * mime is set only for HLS or DASH manifests, and extension matters only for download choices.
     * The label text before " · " is used as the quality name in the toolbar, the menus and
     * downloads.
     */
    private data class Source(val label: String, val url: String, val audio: String? = null, val mime: String? = null, val extension: String = "mp4")

    /**
     * worker runs stream-info lookups and the next-video prefetch one at a time. Refreshes use
     * their own executor, so they do not wait behind work queued here.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val recoveryWorker = Executors.newSingleThreadExecutor()
    /**
     * Thumbnails download at most two at a time; shutdownNow in release interrupts them.
     */
    private val images = Executors.newFixedThreadPool(2)
    /**
     * The player is shared through PlaybackCore rather than created here, so release detaches from
     * it and stops it only when stopPlayback is true.
     */
    private val player = PlaybackCore.get(host)
    private val mediaView = PlayerView(host)
    private val viewport = FrameLayout(host)
    private val below = LinearLayout(host)
    private val details = ScrollView(host)
    private val suggestions = LinearLayout(host)
    private val heading = TextView(host)
    private val creator = TextView(host)
    private val state = TextView(host)
    private val qualityButton = text("⚙ جودة", 13f, Color.WHITE)
    private val expandButton = text("⛶", 27f, Color.WHITE)
    private val fitButton = text("↔ ملاءمة", 12f, Color.WHITE)
    private val speedButton = text("1.0×", 13f, Color.WHITE)
    private val pipButton = text("▣", 19f, Color.WHITE)
    /**
     * formats is in the preference order produced by options, and active indexes into it, with -1
     * while nothing is chosen. unsuccessfulSources holds indexes that failed during the current
     * automatic fallback round.
     */
    private val formats = mutableListOf<Source>()
    private var active = -1
    private val unsuccessfulSources = mutableSetOf<Int>()
    private var videoId = ""
    private var videoTitle = ""
    /**
     * The aspect ratio starts at 16:9 and is replaced by the real ratio from onVideoSizeChanged;
     * resize and pipRatio read it.
     */
    private var videoWidth = 16
    private var videoHeight = 9
    private var fullscreen = false
    private var pipActive = false
    private var holdSpeedActive = false
    private var zoomed = false
    /**
     * Non-null while mediaView is docked into an external mini-player container; several gestures
     * and icons are suppressed while it is set.
     */
    private var miniTarget: ViewGroup? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    private var controlsVisible = true
    private var scrubbing = false
    private var settingsOpen = false
    /**
     * Incremented by openVideo, reconnectExisting and release. Delayed or background work captures
     * the value and does nothing once it differs.
     */
    private var ticket = 0
    /**
     * lastPauseAt is the elapsedRealtime of the last pause, with 0 meaning no pause since the
     * video opened. The resumeRecovery fields allow a single stream re-resolve per pause and
     * remember where to resume it.
     */
    private var lastPauseAt = 0L
    private var resumeRecoveryAttempted = false
    private var resumeRecoveryPosition = 0L
    private var recoveryInFlight = false
    /**
     * fallbackIsPending is true between scheduling a fallback source and choose loading it, so a
     * burst of errors schedules only one switch. fallbackResumeMs keeps the furthest position
     * reached across failed sources.
     */
    private var fallbackIsPending = false
    private var fallbackResumeMs = 0L
    /**
     * Read and cleared by the next choose call, so it affects only the first source loaded after
     * openVideo.
     */
    private var openAsPaused = false
    private var shutdown = false
    private var lastBackgroundSaveAt = 0L
    private var resumeWatchdog: Runnable? = null
    private val overlayControls = LinearLayout(host)
    private val centerPlay = text("▶", 27f, Color.WHITE)
    private val seekFeedback = text("", 18f, Color.WHITE)
    private val fastBadge = text("2×  تشغيل سريع", 15f, Color.WHITE)
    private var speedBeforeHold = 1f
    private val lowerToolbar = LinearLayout(host)
    private val toolbarPlay = text("▶", 20f, Color.WHITE)
    private val nextButton = text("⏭", 19f, Color.WHITE)
    private val volumeButton = text("◖))", 16f, Color.WHITE)
    private val volumeBar = SeekBar(host)
    private val compactClock = text("0:00 / 0:00", 12f, Color.WHITE)
    private val captionsButton = text("CC", 13f, Color.WHITE)
    private val settingsButton = text("⚙", 22f, Color.WHITE)
    private val audioManager = host.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Volume restored when unmuting. It defaults to 4 until a mute captures the actual level.
     */
    private var previousVolume = 4
    private var relatedChoices: List<StreamInfoItem> = emptyList()
    /**
     * Insertion-ordered and capped at 90 in openVideo by dropping the oldest id; playNext and the
     * prefetch skip ids found here.
     */
    private val recentlyPlayedIds = mutableSetOf<String>()
    /**
     * Holds the ticket whose STATE_ENDED was already handled, so repeated ended callbacks for one
     * video schedule autoplay only once.
     */
    private var lastEndedTicket = -1
    private val bottomLayer = LinearLayout(host)
    private val timeline = SeekBar(host)
    private val elapsed = text("0:00", 12f, Color.WHITE)
    private val total = text("0:00", 12f, Color.WHITE)
    private val spinner = ProgressBar(host)
    private val settingsPanel = LinearLayout(host)
    /**
     * Refreshes the clock and timeline every 650 ms. It stops rescheduling once shutdown is set,
     * and release also removes it from the handler.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            if (shutdown) return
            updateTime()
            uiHandler.postDelayed(this, 650)
        }
    }
    private val backwardButton = text("↶10", 16f, Color.WHITE)
    private val forwardButton = text("10↷", 16f, Color.WHITE)
    /**
     * Hides the chrome only if nothing has since made it worth keeping, such as a pause, a drag on
     * the timeline or an open settings panel.
     */
    private val autoHide = Runnable {
        if (!shutdown && !pipActive && player.isPlaying && !scrubbing && !settingsOpen) setChromeVisibility(false)
    }
    private var playingRate = 1f
    /**
     * Saves the resume position every 5 seconds; savePlaybackPosition itself skips positions near
     * either end.
     */
    private val progressSaver = object : Runnable {
        override fun run() {
            if (shutdown) return
            rememberPosition()
            uiHandler.postDelayed(this, 5_000L)
        }
    }
    private val advertisement = WebView(host)
    private var captionsEnabled = false
    private lateinit var playerListener: Player.Listener

    companion object {
        /**
         * Age, in milliseconds, after which a cached StreamInfo is ignored (75 s).
         */
        private const val SOURCE_CACHE_MS = 75_000L

        // Recently resolved stream info, shared between watch views; holds at most four videos.
        private val sourceLock = Any()
        /**
         * An insertion-ordered LinkedHashMap: eviction removes the key inserted earliest, and
         * storing an existing key again refreshes its time but not its place in that order.
         */
        private val recentInfo = LinkedHashMap<String, Pair<Long, StreamInfo>>()

        /**
         * Expired entries stay in the map and are only ignored. For example, an entry stored at
         * elapsed time 10,000 ms is returned up to 84,999 ms and treated as a miss from 85,000 ms.
         */
        private fun cachedInfo(videoId: String): StreamInfo? {
            synchronized(sourceLock) {
                val cached = recentInfo[videoId] ?: return null
                if (SystemClock.elapsedRealtime() - cached.first >= SOURCE_CACHE_MS) return null
                return cached.second
            }
        }

        /**
         * Called from worker, recoveryWorker and the UI thread, hence the lock. Storing a fifth
         * video evicts one entry, keeping the map at four.
         */
        private fun storeInfo(videoId: String, info: StreamInfo) {
            synchronized(sourceLock) {
                recentInfo[videoId] = SystemClock.elapsedRealtime() to info
                while (recentInfo.size > 4) recentInfo.remove(recentInfo.keys.first())
            }
        }
    }

    /**
     * URL of the lowest-bitrate audio stream for the current video. choose passes it to
     * PlaybackCore in preference to the source's own audio.
     */
    private var lowDataAudioUrl: String? = null
    private val adContainer: LinearLayout

    init {
        // Paired with PlaybackCore.detachUi in release.
        PlaybackCore.attachUi()
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        layoutDirection = LAYOUT_DIRECTION_RTL

        viewport.setBackgroundColor(Color.BLACK)
        mediaView.player = player
        mediaView.useController = false
        mediaView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        mediaView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
        // Keeps the screen on while this view exists; release clears the flag.
        host.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        player.setHandleAudioBecomingNoisy(true)
        viewport.addView(mediaView, FrameLayout.LayoutParams(-1, -1))
        // A single tap closes settings or toggles the chrome. A double tap seeks 10 s back on the
        // left half of the viewport and 10 s forward on the right, measured in touch x regardless
        // of the RTL layout. A long press doubles the speed until the finger lifts.
        val tap = GestureDetector(host, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (settingsOpen) closeSettings() else if (controlsVisible) setChromeVisibility(false) else showChrome()
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // For example, with a viewport 1080 px wide, a double tap at x = 400 is below 540
                // and rewinds.
                val rewind = e.x < viewport.width / 2f
                skipBy(if (rewind) -10_000L else 10_000L, showControls = false)
                flashSeekFeedback(if (rewind) "−10 ثوانٍ" else "+10 ثوانٍ")
                return true
            }
            override fun onLongPress(e: MotionEvent) {
                // Hold-to-speed applies only to an active, playing item in the full viewport, and
                // never stacks on an existing hold.
                if (shutdown || miniTarget != null || player.currentMediaItem == null || !player.isPlaying || holdSpeedActive) return
                // The previous speed is kept so restoreHoldSpeed can put back whatever rate the
                // user had chosen.
                speedBeforeHold = player.playbackParameters.speed
                holdSpeedActive = true
                player.setPlaybackSpeed(2f)
                fastBadge.visibility = View.VISIBLE
                fastBadge.alpha = 1f
                uiHandler.removeCallbacks(autoHide)
            }
            override fun onDown(e: MotionEvent): Boolean = true
        })
        // A transparent view stacked above mediaView receives every touch and returns true, so the
        // surface itself never sees touches. UP or CANCEL ends a hold even when the detector
        // reports nothing for it.
        viewport.addView(View(host).apply { isClickable = true ; setOnTouchListener { _, event -> tap.onTouchEvent(event) ; if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) restoreHoldSpeed() ; true } }, FrameLayout.LayoutParams(-1, -1))

        overlayControls.orientation = HORIZONTAL
        overlayControls.gravity = Gravity.CENTER_VERTICAL
        overlayControls.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xa9000000.toInt(), 0))
        padding(overlayControls, 7, 1, 7, 1)
        text("‹", 27f, Color.WHITE).apply {
            gravity = Gravity.CENTER
            contentDescription = "العودة لقائمة الفيديوهات"
            overlayControls.addView(this, LayoutParams(dp(38), dp(38)))
            // While in fullscreen the back arrow only leaves fullscreen; otherwise it runs the
            // exit callback.
            setOnClickListener { if (fullscreen) exitFullScreen() else exit.run() }
        }
        overlayControls.addView(text("DRARATOR", 13f, Color.WHITE).apply { setTypeface(null, Typeface.BOLD) ; padding(this, 7, 0, 5, 0) }, LayoutParams(0, dp(38), 1f))
        viewport.addView(overlayControls, FrameLayout.LayoutParams(-1, dp(42), Gravity.TOP))

        centerPlay.gravity = Gravity.CENTER
        centerPlay.background = GradientDrawable().apply { shape = GradientDrawable.OVAL ; setColor(0x66000000) ; setStroke(dp(1), 0x55ffffff) }
        centerPlay.contentDescription = "تشغيل أو إيقاف الفيديو مؤقتًا"
        centerPlay.alpha = 0f
        centerPlay.visibility = View.GONE
        viewport.addView(centerPlay, FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER))

        seekFeedback.gravity = Gravity.CENTER
        seekFeedback.background = GradientDrawable().apply { setColor(0x99000000.toInt()) ; cornerRadius = dp(17).toFloat() }
        seekFeedback.visibility = View.GONE
        viewport.addView(seekFeedback, FrameLayout.LayoutParams(dp(146), dp(44), Gravity.CENTER))

        fastBadge.gravity = Gravity.CENTER
        fastBadge.background = GradientDrawable().apply { setColor(0x88000000.toInt()) ; cornerRadius = dp(17).toFloat() }
        fastBadge.visibility = View.GONE
        viewport.addView(fastBadge, FrameLayout.LayoutParams(dp(156), dp(38), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(56) })
        centerPlay.setOnClickListener { togglePlayback() }

        bottomLayer.orientation = VERTICAL
        // The timeline and toolbar are forced left-to-right inside the RTL screen, so the seek bar
        // grows from the left.
        bottomLayer.layoutDirection = LAYOUT_DIRECTION_LTR
        bottomLayer.setBackgroundColor(0xf6090a0d.toInt())
        // Progress is in thousandths of the duration. For example, with a 600,000 ms video, a
        // progress of 250 seeks to 150,000 ms.
        timeline.max = 1000
        timeline.progressTintList = ColorStateList.valueOf(0xfff32d40.toInt())
        timeline.progressBackgroundTintList = ColorStateList.valueOf(0x77e9e9e9)
        timeline.thumbTintList = ColorStateList.valueOf(0xfff32d40.toInt())
        timeline.splitTrack = false
        bottomLayer.addView(timeline, LayoutParams(-1, dp(23)))
        timeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // While scrubbing is true, updateTime stops overwriting the bar and autoHide is held
            // off. The seek happens only when the drag ends.
            override fun onStartTrackingTouch(s: SeekBar) { scrubbing = true ; uiHandler.removeCallbacks(autoHide) }
            override fun onProgressChanged(s: SeekBar, value: Int, fromUser: Boolean) { if (fromUser && player.duration > 0) compactClock.text = renderTime(player.duration * value / 1000L) + " / " + renderTime(player.duration) }
            override fun onStopTrackingTouch(s: SeekBar) { if (player.duration > 0) player.seekTo(player.duration * s.progress / 1000L) ; scrubbing = false ; showChrome() }
        })
        lowerToolbar.layoutDirection = LAYOUT_DIRECTION_LTR
        lowerToolbar.gravity = Gravity.CENTER_VERTICAL
        padding(lowerToolbar, 5, 0, 5, 4)
        // Local helper that adds a fixed-width, 39 dp tall button to the lower toolbar in call
        // order, so the order of the calls below is the order on screen.
        fun initButton(button: TextView, description: String, width: Int, onClick: () -> Unit) {
            button.gravity = Gravity.CENTER
            button.contentDescription = description
            lowerToolbar.addView(button, LayoutParams(dp(width), dp(39)))
            button.setOnClickListener { onClick() }
        }
        initButton(toolbarPlay, "تشغيل أو إيقاف", 36) { togglePlayback() }
        initButton(nextButton, "الفيديو التالي", 34) { playNext() }
        // Muting stores the current level and sets 0. Unmuting restores that level but at least 1,
        // so a stored 0 still makes the stream audible again.
        initButton(volumeButton, "كتم أو تفعيل الصوت", 31) {
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (current > 0) { previousVolume = current ; audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0) }
            else audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume.coerceAtLeast(1), 0)
            syncVolume()
        }
        // Uses the device's music-stream range, with a floor of 1 so the bar always has a range.
        volumeBar.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        volumeBar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        lowerToolbar.addView(volumeBar, LayoutParams(dp(58), dp(36)))
        volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags change the system volume; programmatic updates from syncVolume
            // report fromUser as false and do not feed back.
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { if (fromUser) { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0) ; syncVolume() } }
            override fun onStartTrackingTouch(s: SeekBar) { uiHandler.removeCallbacks(autoHide) }
            override fun onStopTrackingTouch(s: SeekBar) { showChrome() }
        })
        compactClock.isSingleLine = true ; compactClock.gravity = Gravity.CENTER
        lowerToolbar.addView(compactClock, LayoutParams(-2, dp(39)))
        val centerSpacer = Space(host)
        lowerToolbar.addView(centerSpacer, LayoutParams(0, dp(1), 1f))

        initButton(captionsButton, "الترجمة النصية", 31) { toggleCaptions() }
        initButton(settingsButton, "إعدادات الجودة والسرعة والملاءمة", 34) { showPlayerMenu() }

        pipButton.text = "▣"
        initButton(pipButton, "الصورة داخل الصورة", 32) { enterPictureInPicture() }
        expandButton.text = "⛶"
        initButton(expandButton, "ملء الشاشة", 36) { setFull(!fullscreen) ; showChrome() }
        val controlsScroller = HorizontalScrollView(host)
        controlsScroller.isHorizontalScrollBarEnabled = false
        controlsScroller.isFillViewport = true
        controlsScroller.addView(lowerToolbar)
        bottomLayer.addView(controlsScroller, LayoutParams(-1, dp(43)))
        // Sized to hold the 23 dp timeline plus the 43 dp toolbar row.
        viewport.addView(bottomLayer, FrameLayout.LayoutParams(-1, dp(66), Gravity.BOTTOM))

        spinner.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        spinner.visibility = View.GONE
        viewport.addView(spinner, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))

        settingsPanel.orientation = VERTICAL
        settingsPanel.visibility = View.GONE
        settingsPanel.layoutDirection = LAYOUT_DIRECTION_RTL
        settingsPanel.background = GradientDrawable().apply { setColor(0xf414161e.toInt()) ; cornerRadius = dp(12).toFloat() }
        // These layout params are placeholders; openSettings replaces them each time it opens the
        // panel.
        viewport.addView(settingsPanel, FrameLayout.LayoutParams(dp(240), dp(175), Gravity.TOP or Gravity.RIGHT).apply { topMargin = dp(48) ; rightMargin = dp(10) })
        updatePlayIcon()
        syncVolume()

        // The 220 dp height is provisional; resize, run at the end of init, sets the real height.
        addView(viewport, LayoutParams(-1, dp(220)))

        adContainer = LinearLayout(host).apply {
            orientation = VERTICAL
            addView(text("إعلان", 11f, 0xff777777.toInt()).apply { padding(this, 12, 2, 12, 2) })
            // The ad WebView is destroyed in release, after which this view cannot show it again.
            AdSlots.loadInto(advertisement, 9)
            addView(advertisement, LayoutParams(-1, dp(58)))
        }
        addView(adContainer, LayoutParams(-1, dp(79)))

        below.orientation = VERTICAL
        details.isFillViewport = true
        details.addView(below)
        // The details pane takes all height left after the viewport and the ad strip.
        addView(details, LayoutParams(-1, 0, 1f))

        padding(heading, 15, 14, 15, 7) ; heading.textSize = 19f ; heading.setTextColor(0xff191919.toInt()) ; heading.setTypeface(null, Typeface.BOLD)
        below.addView(heading, LayoutParams(-1, -2))
        padding(creator, 15, 6, 15, 9) ; creator.textSize = 14f ; creator.setTextColor(0xff666666.toInt())
        below.addView(creator)
        val actions = LinearLayout(host)
        actions.gravity = Gravity.CENTER_VERTICAL ; padding(actions, 10, 2, 10, 11)
        actions.addView(text("↗ مشاركة", 14f, 0xff191919.toInt()).apply {
            gravity = Gravity.CENTER ; padding(this, 8, 9, 8, 9)
            setOnClickListener {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain" ; putExtra(Intent.EXTRA_TEXT, "https://share.example/watch?v=$videoId")
                }
                host.startActivity(Intent.createChooser(intent, "مشاركة"))
            }
        }, LayoutParams(0, -2, 1f))
        actions.addView(text("⬇ تحميل", 14f, 0xff191919.toInt()).apply {
            padding(this, 8, 9, 8, 9) ; gravity = Gravity.CENTER
            setOnClickListener { showDownloadQualities() }
        }, LayoutParams(0, -2, 1f))
        actions.addView(text("☆ حفظ", 14f, 0xff191919.toInt()).apply {
            gravity = Gravity.CENTER ; padding(this, 8, 9, 8, 9)
            setOnClickListener {
                // Only one link is kept: each save overwrites the same preference key.
                host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).edit().putString("lastSavedVideo", "https://www.youtube.com/watch?v=$videoId").apply()
                Toast.makeText(host, "تم حفظ رابط الفيديو", Toast.LENGTH_SHORT).show()
            }
        }, LayoutParams(0, -2, 1f))
        actions.addView(text("♡ إعجاب", 14f, 0xff191919.toInt()).apply {
            gravity = Gravity.CENTER ; padding(this, 8, 9, 8, 9)
            // The like action only swaps its own label; nothing is stored.
            setOnClickListener { text = if (text.toString().startsWith("♡")) "♥ أعجبني" else "♡ إعجاب" }
        }, LayoutParams(0, -2, 1f))
        below.addView(actions)
        below.addView(View(host).apply { setBackgroundColor(0xffededed.toInt()) }, LayoutParams(-1, dp(1)))
        padding(state, 15, 12, 15, 12) ; state.textSize = 13f ; state.setTextColor(0xff666666.toInt())
        below.addView(state)
        below.addView(text("الفيديوهات المقترحة", 18f, 0xff191919.toInt()).apply { padding(this, 15, 12, 15, 13) })
        suggestions.orientation = VERTICAL
        below.addView(suggestions)

        // The listener is kept in a field so release can remove exactly this instance from the
        // shared player.
        playerListener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                host.onMiniPlaybackChanged(isPlaying)
                updatePlayIcon()
                // Starting playback cancels any pending resume check and arms auto-hide; stopping
                // brings the chrome back.
                if (isPlaying) { cancelResumeWatchdog() ; scheduleChromeHide() } else showChrome()
                updatePiPParameters()
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                updatePiPParameters()
                // A pause records the time and position and re-arms the single refresh allowed for
                // that pause, then saves the position. A later resume after any recorded pause
                // schedules the watchdog, which checks 7 s later whether playback really started.
                if (!playWhenReady && player.currentMediaItem != null) {
                    lastPauseAt = SystemClock.elapsedRealtime()
                    resumeRecoveryPosition = player.currentPosition.coerceAtLeast(0L)
                    resumeRecoveryAttempted = false
                    cancelResumeWatchdog()
                    savePlaybackPosition()
                } else if (playWhenReady && player.currentMediaItem != null && lastPauseAt > 0L) scheduleResumeWatchdog()
                updatePlayIcon()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The spinner tracks buffering only; every other state hides it.
                spinner.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                updatePlayIcon()
                // Reaching READY ends a pending fallback, so later errors may schedule a new one.
                if (playbackState == Player.STATE_READY) {
                    fallbackIsPending = false
                    if (player.playWhenReady && player.isPlaying) cancelResumeWatchdog()
                    savePlaybackPosition()
                    val label = formats.getOrNull(active)?.label.orEmpty()
                    state.text = "جاري تشغيل الفيديو · $label"
                }
                // The saved position is cleared even when this ended event repeats. Autoplay runs
                // 750 ms later only if the view is alive, the same video is loaded and the player
                // is still ended.
                if (playbackState == Player.STATE_ENDED) {
                    forgetPosition()
                    if (lastEndedTicket == ticket) return
                    lastEndedTicket = ticket
                    val endedTicket = ticket
                    val autoplayEnabled = host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getBoolean("autoplay_next", true)
                    if (autoplayEnabled) uiHandler.postDelayed({ if (!shutdown && ticket == endedTicket && player.playbackState == Player.STATE_ENDED) playNext(autoPlayed = true) }, 750L)
                    else showChrome()
                }
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Width is scaled by the pixel aspect ratio. For example, 1440×1080 with ratio
                    // 1.333 becomes about 1920×1080.
                    videoWidth = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt().coerceAtLeast(1)
                    videoHeight = videoSize.height
                    resize()
                    updatePiPParameters()
                }
            }
            // After a pause, with no refresh tried yet and playback wanted, a fresh stream lookup
            // comes first. Otherwise the next unfailed source is tried.
            override fun onPlayerError(error: PlaybackException) {
                Log.w("DRARATOR.Player", "Playback failed (code=${error.errorCode}, source=$active)")
                cancelResumeWatchdog()
                if (lastPauseAt > 0L && !resumeRecoveryAttempted && !recoveryInFlight && player.playWhenReady) refreshPausedSource()
                else recoverWithAnotherSource()
            }
        }
        player.addListener(playerListener)
        // The ticker starts at once; the saver's first run is 5 s later, so a just-opened video is
        // not saved before it has a position.
        resize()
        uiHandler.postDelayed(progressSaver, 5_000L)
        uiHandler.post(progressTicker)
        showChrome()
    }

    /**
     * Rounds to the nearest pixel. For example, 38 dp at density 2.75 is 104.5 + 0.5 = 105 px.
     */
    private fun dp(x: Int): Int = (x * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Every control built with this helper is a TextView with text centered vertically; callers
     * override gravity when they need horizontal centering.
     */
    private fun text(value: String, size: Float, fg: Int = Color.BLACK): TextView = TextView(host).apply {
        text = value
        textSize = size
        setTextColor(fg)
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun padding(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom))
    }

    /**
     * Only an 11-character id of letters, digits, '_' or '-' is accepted; anything else returns
     * without changing state. The previous video's position is saved before any field is reset.
     */
    fun openVideo(id: String, title: String, channel: String, startPaused: Boolean = false) {
        if (!id.matches(Regex("[A-Za-z0-9_-]{11}"))) return
        if (videoId.isNotEmpty()) rememberPosition()
        videoId = id ; videoTitle = title ; openAsPaused = startPaused ; recentlyPlayedIds.add(id)
        // mutableSetOf keeps insertion order, so first() is the oldest id; the set never exceeds
        // 90.
        while (recentlyPlayedIds.size > 90) recentlyPlayedIds.remove(recentlyPlayedIds.first())
        heading.text = title ; creator.text = channel
        // The ticket is bumped before the background lookup so its result can be checked against
        // later opens.
        val currentTicket = ++ticket
        lastEndedTicket = -1
        // All source, fallback and recovery state belongs to one video and is cleared here;
        // otherwise failures from the old video would skip indexes of the new one.
        formats.clear() ; active = -1 ; lowDataAudioUrl = null ; cancelResumeWatchdog() ; lastPauseAt = 0L ; resumeRecoveryAttempted = false ; recoveryInFlight = false ; unsuccessfulSources.clear() ; fallbackResumeMs = 0L ; fallbackIsPending = false ; closeSettings()
        timeline.progress = 0 ; elapsed.text = "0:00" ; total.text = "0:00" ; qualityButton.text = "⚙ جودة" ; showChrome()
        // The aspect ratio is guessed from the title until the real size arrives: a title
        // containing "Shorts" in any case gives 9:16, anything else 16:9.
        videoWidth = if (title.contains("Shorts", true)) 9 else 16 ; videoHeight = if (videoWidth == 9) 16 else 9 ; resize()
        suggestions.removeAllViews()
        relatedChoices = emptyList()
        state.text = "جارٍ تحميل روابط المشاهدة..."
        player.stop() ; player.clearMediaItems()
        details.scrollTo(0, 0)

        worker.execute {
            try {
                // A cached lookup younger than 75 s is reused; a fresh one is stored for later
                // opens and refreshes.
                val info = cachedInfo(id) ?: StreamInfo.getInfo("https://www.youtube.com/watch?v=$id").also { storeInfo(id, it) }
                val streams = options(info)
                // Only stream entries are kept from the related items, at most 15.
                val related = info.relatedItems.mapNotNull { it as? StreamInfoItem }.take(15)
                host.runOnUiThread {
                    // The result is dropped if another video was opened, the view was released or
                    // the activity is going away.
                    if (currentTicket != ticket || shutdown || host.isFinishing || host.isDestroyed) return@runOnUiThread
                    heading.text = info.name ; creator.text = info.uploaderName ; videoTitle = info.name
                    formats.clear() ; formats += streams
                    // Audio with an unknown bitrate (0 or less) ranks as Int.MAX_VALUE, so it is
                    // chosen only when every candidate's bitrate is unknown.
                    val lowBitrateAudio = info.audioStreams.filter { it.isUrl && it.content.startsWith("https://") }.minByOrNull { it.averageBitrate.takeIf { rate -> rate > 0 } ?: Int.MAX_VALUE }
                    lowDataAudioUrl = lowBitrateAudio?.content
                    // An age-limited video gets a message and no playback. Otherwise choose(0)
                    // loads the first entry from options, which is the tallest combined
                    // audio-video stream when one exists.
                    if (info.ageLimit > 0) state.text = "هذا الفيديو مقيد بالعمر ولا يمكن تشغيله هنا"
                    else if (streams.isEmpty()) state.text = "لا يوجد مصدر قابل للتشغيل لهذا الفيديو"
                    else choose(0)
                    showSuggestions(related)
                    if (host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getBoolean("autoplay_next", true)) {
                        // Resolve the likely next video ahead of time so autoplay starts faster.
                        val predictedNextId = relatedChoices.firstOrNull { nextVideoId(it.url)?.let { nextId -> nextId != videoId && nextId !in recentlyPlayedIds } == true }?.url?.let(::nextVideoId)
                        if (predictedNextId != null && cachedInfo(predictedNextId) == null) worker.execute {
                            try {
                                storeInfo(predictedNextId, StreamInfo.getInfo("https://www.youtube.com/watch?v=$predictedNextId"))
                            } catch (_: Exception) {}
                        }
                    }
                }
            } catch (error: Exception) {
                host.runOnUiThread {
                    if (currentTicket == ticket && !shutdown) state.text = "تعذر تحميل الفيديو: ${error.message?.take(120) ?: "مصدر غير متاح"}"
                }
            }
        }
    }

    /**
     * relatedChoices, used by playNext and the prefetch, keeps only items with an id that are not
     * the current video and not live, one per id. The rows below are built from the unfiltered
     * list.
     */
    private fun showSuggestions(items: List<StreamInfoItem>) {
        suggestions.removeAllViews()
        relatedChoices = items.filter { item -> nextVideoId(item.url)?.let { it != videoId && item.streamType?.name.orEmpty().contains("LIVE", true).not() } == true }.distinctBy { nextVideoId(it.url) }
        for (item in items) {
            // Rows whose URL yields no id are skipped. This pattern also matches "v=" anywhere in
            // the URL, unlike nextVideoId.
            Regex("(?:v=|youtu\\.be/|shorts/)([A-Za-z0-9_-]{11})").find(item.url)?.groupValues?.get(1) ?: continue
            suggestions.addView(LinearLayout(host).apply {
                orientation = HORIZONTAL ; gravity = Gravity.CENTER_VERTICAL ; padding(this, 10, 7, 10, 9)
                val image = ImageView(host).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP ; setBackgroundColor(0xffeeeeee.toInt())
                    val url = item.thumbnails.firstOrNull()?.url
                    // The first thumbnail is fetched with 6 s connect and read timeouts. A
                    // response that cannot be decoded gives a null bitmap and leaves the gray
                    // placeholder, and any network error is ignored.
                    if (!url.isNullOrEmpty()) images.execute {
                        try {
                            val connection = URL(url).openConnection() as HttpURLConnection
                            connection.connectTimeout = 6000 ; connection.readTimeout = 6000
                            val bitmap = try { connection.inputStream.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
                            host.runOnUiThread { if (!shutdown) setImageBitmap(bitmap) }
                        } catch (_: Exception) {}
                    }
                }
                addView(image, LayoutParams(dp(148), dp(85)))
                addView(LinearLayout(host).apply {
                    orientation = VERTICAL ; padding(this, 11, 2, 11, 2)
                    addView(text(item.name, 14f, 0xff191919.toInt()).apply { maxLines = 3 ; ellipsize = TextUtils.TruncateAt.END })
                    addView(text(item.uploaderName ?: "", 12f, 0xff777777.toInt()).apply { padding(this, 0, 6, 0, 0) })
                }, LayoutParams(0, -2, 1f))
                // The click hands the item to the host, which decides how to open it.
                setOnClickListener { host.playFromWatch(item.url, item.name, item.uploaderName ?: "") }
            })
        }
        // The placeholder appears only when no row was built.
        if (suggestions.childCount == 0) suggestions.addView(text("لا توجد اقتراحات متاحة لهذا الفيديو", 13f, 0xff777777.toInt()).apply { padding(this, 15, 14, 15, 15) })
    }

    /**
     * Sources are ordered so index 0 is preferred: combined audio-video streams from tallest down,
     * then the HLS manifest, then DASH, then video-only streams each paired with an audio track.
     * Only https URLs are accepted.
     */
    private fun options(info: StreamInfo): List<Source> {
        val result = mutableListOf<Source>()
        info.videoStreams.filter { it.isUrl && it.content.startsWith("https://") && !it.isVideoOnly }
            .sortedByDescending { it.height }
            .forEach { result += Source("${it.resolution} · صوت وصورة", it.content, extension = if (it.format?.name.orEmpty().contains("WEBM", true)) "webm" else "mp4") }

        info.hlsUrl?.takeIf { it.isNotBlank() && it.startsWith("https://") }?.let {
            result += Source("تلقائي · HLS", it, mime = MimeTypes.APPLICATION_M3U8)
        }
        info.dashMpdUrl?.takeIf { it.isNotBlank() && it.startsWith("https://") }?.let {
            result += Source("تلقائي · DASH", it, mime = MimeTypes.APPLICATION_MPD)
        }
        val audios = info.audioStreams.filter { it.isUrl && it.content.startsWith("https://") }
        val videoOnly = info.videoOnlyStreams.filter { it.isUrl && it.content.startsWith("https://") }
            .sortedByDescending { it.height }
        // Video-only streams are paired with the best audio of the same container, or any audio otherwise.
        videoOnly.forEach { video ->
            val webmVideo = video.format?.name.orEmpty().contains("WEBM")
            // Audio is matched by whether both format names contain WEBM, taking the highest
            // average bitrate; with no match it takes the best audio overall. For example, a WEBM
            // video with only M4A audio is paired with the best M4A. A video-only stream is
            // dropped when there is no audio at all.
            val audio = audios.filter { stream -> stream.format?.name.orEmpty().contains("WEBM") == webmVideo }
                .maxByOrNull { stream -> stream.averageBitrate }
                ?: audios.maxByOrNull { stream -> stream.averageBitrate }
            if (audio != null) result += Source("${video.resolution} · فيديو + صوت", video.content, audio.content)
        }
        // Duplicates are removed by video and audio URL together, keeping the first, higher-ranked
        // copy.
        return result.distinctBy { "${it.url}|${it.audio}" }
    }

    /**
     * Marks the active index as failed and picks the lowest index not yet failed. When every
     * source has failed, one stream re-resolve is tried if allowed; otherwise the user is told to
     * retry. The switch is posted so it runs after the current listener callback returns.
     */
    private fun recoverWithAnotherSource() {
        if (shutdown || videoId.isBlank() || active !in formats.indices || fallbackIsPending) return
        unsuccessfulSources += active
        // The furthest position is kept. For example, if the first source fails at 95,000 ms and
        // the next fails at 0, the following source still resumes at 95,000 ms.
        fallbackResumeMs = maxOf(fallbackResumeMs, player.currentPosition.coerceAtLeast(0L))
        val next = formats.indices.firstOrNull { it !in unsuccessfulSources } ?: run {
            fallbackIsPending = false
            if (!resumeRecoveryAttempted && !recoveryInFlight && player.playWhenReady) return refreshPausedSource()
            spinner.visibility = View.GONE
            state.text = "لا يمكن تشغيل الفيديو بهذه المصادر. أعد المحاولة من المشغّل."
            updatePlayIcon()
            showChrome()
            return
        }
        fallbackIsPending = true
        state.text = "جارٍ تجربة جودة أخرى متوافقة مع جهازك..."
        val currentTicket = ticket
        uiHandler.post {
            // The posted switch re-checks that the view is alive, the same video is loaded and the
            // fallback is still pending and not yet marked failed.
            if (!shutdown && currentTicket == ticket && fallbackIsPending && next !in unsuccessfulSources) choose(next, fallbackResumeMs, automaticFallback = true)
        }
    }

    /**
     * Only combined audio-video progressive streams qualify, since they need no merging or
     * manifest, one per label and extension. The quality passed to the host is the label text
     * before " · ".
     */
    private fun showDownloadQualities() {
        if (shutdown || videoId.isBlank()) return
        val choices = formats
            .filter { it.audio == null && it.mime == null && it.url.startsWith("https://") && (it.extension == "mp4" || it.extension == "webm") }
            .distinctBy { "${it.label}|${it.extension}" }
        if (choices.isEmpty()) {
            Toast.makeText(host, "لم تتوفر جودة قابلة للتنزيل بالصوت والصورة لهذا الفيديو", Toast.LENGTH_LONG).show()
            return
        }
        val labels = choices.map { "${it.label}  ·  ${it.extension.uppercase(Locale.ROOT)}" }.toTypedArray()
        AlertDialog.Builder(host)
            .setTitle("اختر جودة تحميل الفيديو")
            .setItems(labels) { _, selected ->
                if (selected !in choices.indices) return@setItems
                val source = choices[selected]
                val quality = source.label.substringBefore(" · ").trim()
                host.requestVideoDownload(videoId, videoTitle, quality, source.url, source.extension)
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /**
     * One row per quality name, keeping the first index with that name. For example, if index 1
     * and index 5 are both "720p", only index 1 is offered, and while index 5 is active no row is
     * checked because indexOf gives -1.
     */
    private fun showQuality() {
        if (formats.isEmpty()) { Toast.makeText(host, "الجودات غير متاحة بعد", Toast.LENGTH_SHORT).show() ; return }
        val visibleStreamIndexes = formats.indices.distinctBy { formats[it].label.substringBefore(" · ").trim() }
        val labels = visibleStreamIndexes.map { formats[it].label.substringBefore(" · ").trim() }
        openSettings("جودة الفيديو", labels, visibleStreamIndexes.indexOf(active)) {
            visibleStreamIndexes.getOrNull(it)?.let { index -> choose(index) }
        }
    }

    /**
     * A manual choice starts a clean fallback round. The start position is the override if given,
     * else the player's position when a source was already active, else the saved resume position
     * for this video.
     */
    private fun choose(index: Int, positionOverride: Long? = null, automaticFallback: Boolean = false) {
        if (index !in formats.indices || shutdown) return
        if (!automaticFallback) { unsuccessfulSources.clear() ; fallbackResumeMs = 0L ; fallbackIsPending = false }
        val position = (positionOverride ?: if (active >= 0) player.currentPosition.coerceAtLeast(0L)
            else host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getLong("resume_$videoId", 0L)).coerceAtLeast(0L)
        // For automatic switches the chosen position becomes the new baseline, and the pending
        // flag is cleared so a failure of this source can schedule another.
        if (automaticFallback) { fallbackResumeMs = position ; fallbackIsPending = false }
        val source = formats[index]
        // A failure to start the service only shows a message; loading continues.
        try {
            host.startService(Intent(host, PlaybackService::class.java))
        } catch (error: Exception) {
            state.text = "تعذر بدء تشغيل الخلفية: ${error.message.orEmpty()}"
        }
        active = index ; qualityButton.text = "⚙ " + source.label.substringBefore(" · ")
        // Redirects may cross between http and https; connect and read time out after 12 s and 18
        // s.
        val factory = DefaultDataSource.Factory(
            host,
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(12_000).setReadTimeoutMs(18_000)
        )
        val metadata = MediaMetadata.Builder()
            .setTitle(videoTitle)
            .setArtist(creator.text.toString().ifBlank { "DRARATOR" })
            .setAlbumTitle("DRARATOR · مشغّل الصوت")
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .setArtworkData(AudioNotificationArt.png(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
        // Every MediaItem built here shares the video id and metadata, including both halves of a
        // merged source.
        fun item(url: String, mime: String? = null): MediaItem = MediaItem.Builder()
            .setMediaId(videoId)
            .setUri(url)
            .setMimeType(mime)
            .setMediaMetadata(metadata)
            .build()
        fun direct(url: String): MediaSource =
            ProgressiveMediaSource.Factory(factory).createMediaSource(item(url))
        // Manifests get their HLS or DASH factory; a separate audio URL means two progressive
        // sources played together through MergingMediaSource.
        val media = when (source.mime) {
            MimeTypes.APPLICATION_M3U8 ->
                HlsMediaSource.Factory(factory).createMediaSource(item(source.url, MimeTypes.APPLICATION_M3U8))
            MimeTypes.APPLICATION_MPD ->
                DashMediaSource.Factory(factory).createMediaSource(item(source.url, MimeTypes.APPLICATION_MPD))
            else -> if (source.audio != null) {
                MergingMediaSource(direct(source.url), direct(source.audio))
            } else direct(source.url)
        }
        state.text = "جارٍ تشغيل ${source.label}"
        player.setMediaSource(media)
        // PlaybackCore receives the lowest-bitrate audio when known, else the source's own audio,
        // which is null for combined streams and manifests.
        PlaybackCore.setForegroundSource(videoId, media, lowDataAudioUrl ?: source.audio)
        // The seek is issued before prepare so loading starts at the resume position.
        if (position > 0L) player.seekTo(position)
        player.playWhenReady = !openAsPaused
        // A paused start counts as a pause, so the first resume goes through the watchdog and
        // refresh path like any other resume.
        if (openAsPaused) lastPauseAt = SystemClock.elapsedRealtime()
        openAsPaused = false
        player.prepare()
        // Called after prepare so PlaybackCore works on the newly loaded source.
        PlaybackCore.applyPendingBackgroundMode()
        showChrome()
    }

    private fun showSpeedOptions() {
        val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        // "%.2g" prints two significant digits: 0.5 shows as 0.50 and 2 as 2.0.
        val labels = speeds.map { String.format(Locale.US, "%.2g×", it) }.toTypedArray()
        // playingRate comes only from this list, and hold-to-speed never changes it, so the match
        // normally succeeds; otherwise the first entry is checked.
        val selected = speeds.indexOfFirst { it == playingRate }.coerceAtLeast(0)
        openSettings("سرعة التشغيل", labels.toList(), selected) {
            playingRate = speeds[it]
            player.setPlaybackSpeed(playingRate)
            speedButton.text = labels[it]
        }
    }

    /**
     * Each row closes the panel and then runs choose. If choose opened another panel, settingsOpen
     * is true again and the chrome is left alone; this is how the player menu leads into the
     * quality and speed lists.
     */
    private fun openSettings(title: String, items: List<String>, selected: Int, choose: (Int) -> Unit) {
        settingsOpen = true ; uiHandler.removeCallbacks(autoHide) ; settingsPanel.removeAllViews()
        settingsPanel.addView(text("‹  $title", 15f, Color.WHITE).apply {
            padding(this, 12, 9, 12, 8) ; setOnClickListener { closeSettings() }
        }, LayoutParams(-1, dp(42)))
        val list = ScrollView(host)
        list.addView(LinearLayout(host).apply {
            orientation = VERTICAL
            items.forEachIndexed { index, label ->
                addView(text((if (index == selected) "✓  " else "    ") + label, 14f, if (index == selected) 0xffff727c.toInt() else Color.WHITE).apply {
                    padding(this, 12, 7, 12, 7)
                    setOnClickListener { closeSettings() ; choose(index) ; if (!settingsOpen) showChrome() }
                }, LayoutParams(-1, dp(40)))
            }
        })
        settingsPanel.addView(list, LayoutParams(-1, 0, 1f))
        // For example, at density 1 with a 220 px viewport, compact is 220 − 45 = 175, below the
        // 260 cap and above the 105 floor, so the panel is 175 px tall.
        val compact = viewport.height.coerceAtLeast(dp(160)) - dp(45)
        settingsPanel.layoutParams = FrameLayout.LayoutParams(dp(240), minOf(dp(260), compact).coerceAtLeast(dp(105)), Gravity.TOP or Gravity.RIGHT).apply { topMargin = dp(46) ; rightMargin = dp(10) }
        settingsPanel.visibility = View.VISIBLE ; settingsPanel.bringToFront()
    }
    private fun closeSettings() { settingsOpen = false ; settingsPanel.visibility = View.GONE ; scheduleChromeHide() }

    /**
     * For example, 3,725,000 ms is 3725 s and renders "1:02:05"; 65,000 ms renders "1:05".
     * Negative input renders "0:00".
     */
    private fun renderTime(ms: Long): String { val s = (ms.coerceAtLeast(0L)) / 1000L ; return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) else String.format(Locale.US, "%d:%02d", s / 60, s % 60) }
    /**
     * A non-positive duration, as when it is unknown, shows "--:--" and empty bars. For example,
     * position 90,000 of 600,000 ms sets progress to 150, and buffered position fills the
     * secondary progress the same way.
     */
    private fun updateTime() { if (shutdown || scrubbing) return ; val d = player.duration ; elapsed.text = renderTime(player.currentPosition) ; total.text = if (d > 0) renderTime(d) else "--:--" ; compactClock.text = "${elapsed.text} / ${total.text}" ; if (d > 0) { timeline.progress = (player.currentPosition.coerceAtLeast(0L) * 1000L / d).coerceIn(0L, 1000L).toInt() ; timeline.secondaryProgress = (player.bufferedPosition.coerceAtLeast(0L) * 1000L / d).coerceIn(0L, 1000L).toInt() } else { timeline.progress = 0 ; timeline.secondaryProgress = 0 } }
    private fun updatePlayIcon() {
        // The icon follows the play request, not actual playback, so it shows pause while a
        // requested video is buffering.
        val playing = player.playWhenReady && player.currentMediaItem != null
        centerPlay.text = if (playing) "Ⅱ" else "▶"
        toolbarPlay.text = if (playing) "Ⅱ" else "▶"
        centerPlay.contentDescription = if (playing) "إيقاف مؤقت" else "تشغيل"
        // The center icon is forced hidden whenever the chrome is hidden or the view is in PiP or
        // docked in the mini player.
        if (!controlsVisible || pipActive || miniTarget != null) { centerPlay.animate().cancel(); centerPlay.visibility = View.GONE }
    }
    private fun syncVolume() {
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeButton.text = if (current == 0) "◖×" else "◖))"
        if (volumeBar.progress != current) volumeBar.progress = current
    }
    /**
     * Used for suggestions, autoplay and the prefetch; it matches only ids after "?v=", "&v=",
     * "youtu.be/", "/shorts/" or "/embed/".
     */
    private fun nextVideoId(url: String): String? =
        Regex("(?:[?&]v=|youtu[.]be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.getOrNull(1)
    private fun playNext(autoPlayed: Boolean = false) {
        if (shutdown) return
        // Picks the first suggestion not recently played; the current id is already excluded from
        // relatedChoices. With none, the host's feed is asked, and a true return means it handled
        // playback.
        val next = relatedChoices.firstOrNull { nextVideoId(it.url)?.let { id -> id !in recentlyPlayedIds } == true }
        if (next != null) host.playFromWatch(next.url, next.name, next.uploaderName ?: "")
        else if (host.playNextFromFeed(videoId, recentlyPlayedIds)) return
        else {
            // A manual request shows a toast; autoplay writes the status line instead.
            if (!autoPlayed) Toast.makeText(host, "لا يوجد فيديو تالٍ متاح", Toast.LENGTH_SHORT).show()
            else state.text = "انتهى الفيديو. لا تتوفر اقتراحات جديدة."
            showChrome()
        }
    }
    private fun toggleCaptions() {
        captionsEnabled = !captionsEnabled
        // Enables or disables the text track type as a whole; which caption track plays is left to
        // the player's track selection.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionsEnabled)
            .build()
        captionsButton.setTextColor(if (captionsEnabled) 0xffff4e60.toInt() else Color.WHITE)
        Toast.makeText(host, if (captionsEnabled) "تم تفعيل الترجمة عند توفرها" else "تم إيقاف الترجمة", Toast.LENGTH_SHORT).show()
        showChrome()
    }
    private fun showPlayerMenu() {
        // Row positions here must match the indexes handled in the when below.
        val actions = listOf(
            "الجودة  ·  ${formats.getOrNull(active)?.label?.substringBefore(" · ") ?: "تلقائي"}",
            "السرعة  ·  ${String.format(Locale.US, "%.2g×", playingRate)}",
            if (zoomed) "العرض  ·  احتواء الفيديو" else "العرض  ·  ملء الإطار",
            if (captionsEnabled) "الترجمة  ·  تشغيل" else "الترجمة  ·  إيقاف",
            if (host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getBoolean("autoplay_next", true)) "الفيديو التالي  ·  تلقائي" else "الفيديو التالي  ·  يدوي"
        )
        openSettings("إعدادات المشغّل", actions, -1) { selected ->
            when (selected) {
                0 -> showQuality()
                1 -> showSpeedOptions()
                // Zoom fills the frame and crops the edges; fit shows the whole picture.
                2 -> { zoomed = !zoomed ; mediaView.resizeMode = if (zoomed) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT }
                3 -> toggleCaptions()
                4 -> {
                    val preferences = host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE)
                    // Flips the stored autoplay preference, which both onPlaybackStateChanged and
                    // the prefetch in openVideo read.
                    preferences.edit().putBoolean("autoplay_next", !preferences.getBoolean("autoplay_next", true)).apply()
                    Toast.makeText(host, "تم تحديث التشغيل التلقائي", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun restoreHoldSpeed() {
        if (!holdSpeedActive) return
        holdSpeedActive = false
        // The chosen speed is not restored once shutdown is set or the item is gone.
        if (!shutdown && player.currentMediaItem != null) player.setPlaybackSpeed(speedBeforeHold)
        fastBadge.visibility = View.GONE
        scheduleChromeHide()
    }

    /**
     * Only the top bar and bottom controls toggle; the center icon is hidden when they hide but is
     * shown only through flashCenterIcon.
     */
    private fun setChromeVisibility(visible: Boolean) {
        controlsVisible = visible
        overlayControls.visibility = if (visible) View.VISIBLE else View.GONE
        bottomLayer.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) { centerPlay.animate().cancel() ; centerPlay.visibility = View.GONE }
        updatePlayIcon()
    }
    private fun flashSeekFeedback(text: String) {
        seekFeedback.animate().cancel()
        seekFeedback.text = text
        seekFeedback.alpha = 0f
        seekFeedback.visibility = View.VISIBLE
        // Fades in over 100 ms, holds 390 ms, fades out over 170 ms and is then removed from
        // layout. A new flash cancels the previous animation first.
        seekFeedback.animate().alpha(1f).setDuration(100).withEndAction {
            seekFeedback.animate().alpha(0f).setStartDelay(390).setDuration(170).withEndAction {
                seekFeedback.visibility = View.GONE
            }.start()
        }.start()
    }
    /**
     * Skipped in PiP, in the mini player and while the buffering spinner shows; otherwise fades in
     * over 100 ms, holds 600 ms and fades out over 210 ms.
     */
    private fun flashCenterIcon() {
        if (pipActive || miniTarget != null || spinner.visibility == View.VISIBLE) return
        centerPlay.animate().cancel() ; centerPlay.alpha = 0f ; centerPlay.visibility = View.VISIBLE
        centerPlay.animate().alpha(1f).setDuration(100).withEndAction {
            centerPlay.animate().alpha(0f).setStartDelay(600).setDuration(210).withEndAction { centerPlay.visibility = View.GONE }.start()
        }.start()
    }
    private fun skipBy(deltaMs: Long, showControls: Boolean = true) {
        if (player.currentMediaItem == null) return
        // With an unknown duration, only the lower bound applies. For example, a 10 s rewind from
        // 5,000 ms lands at 0.
        val maxPosition = if (player.duration > 0L) player.duration else Long.MAX_VALUE
        player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, maxPosition))
        if (showControls) showChrome()
    }
    /**
     * Does nothing in PiP. The hide timer is reset so controls stay for a full interval after each
     * interaction.
     */
    private fun showChrome() { if (pipActive) return ; uiHandler.removeCallbacks(autoHide) ; setChromeVisibility(true) ; flashCenterIcon() ; scheduleChromeHide() }
    /**
     * A resume after a pause longer than 60 s arms the watchdog from togglePlayback.
     */
    private val resumeWatchdogStartsAfterMs = 60L * 1_000L
    private fun cancelResumeWatchdog() { resumeWatchdog?.let(uiHandler::removeCallbacks) ; resumeWatchdog = null }
    // Reloads the source when playback resumed after a pause does not actually start.
    private fun scheduleResumeWatchdog() {
        cancelResumeWatchdog()
        if (shutdown || recoveryInFlight || resumeRecoveryAttempted || !player.playWhenReady || videoId.isBlank()) return
        val expectedTicket = ticket
        // Runs 7 s after the resume. It acts only if the same video is still requested, no refresh
        // was tried, the player is not playing, nothing such as audio focus suppresses playback,
        // and the player is buffering, idle or in error.
        val runnable = Runnable {
            resumeWatchdog = null
            if (shutdown || expectedTicket != ticket || !player.playWhenReady || recoveryInFlight || resumeRecoveryAttempted) return@Runnable
            if (player.isPlaying) return@Runnable
            if (player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) return@Runnable
            if (player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_IDLE || player.playerError != null) refreshPausedSource()
        }
        resumeWatchdog = runnable
        uiHandler.postDelayed(runnable, 7_000L)
    }
    private fun scheduleChromeHide() {
        uiHandler.removeCallbacks(autoHide)
        // Auto-hide after 3.1 s applies only to actual playback, outside PiP, hold-to-speed,
        // scrubbing and open settings.
        if (!pipActive && !holdSpeedActive && player.isPlaying && !scrubbing && !settingsOpen) uiHandler.postDelayed(autoHide, 3_100L)
    }
    private fun togglePlayback() {
        if (shutdown || videoId.isBlank()) return
        // The playback service is restarted before any resume or recovery; failure is only logged.
        if (!player.playWhenReady || player.playerError != null) {
            try {
                host.startService(Intent(host, PlaybackService::class.java))
            } catch (error: Exception) {
                Log.w("DRARATOR.Player", "Media service restart deferred", error)
            }
        }
        when {
            // An error or idle player cannot simply resume, so the stream is re-resolved, with the
            // one-attempt guard re-armed because the user asked explicitly.
            player.playerError != null || player.playbackState == Player.STATE_IDLE -> {
                resumeRecoveryAttempted = false
                if (!recoveryInFlight) refreshPausedSource()
            }
            player.currentMediaItem == null -> {
                resumeRecoveryAttempted = false
                // With nothing loaded, the refresh resumes from the later of the remembered
                // position and the saved one.
                resumeRecoveryPosition = maxOf(
                    resumeRecoveryPosition,
                    host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE)
                        .getLong("resume_$videoId", 0L)
                )
                refreshPausedSource()
            }
            player.playWhenReady -> player.pause()
            else -> {
                // Measures how long playback was paused; a pause longer than 60 s arms the
                // watchdog after play().
                val pausedForMs = if (lastPauseAt > 0L) SystemClock.elapsedRealtime() - lastPauseAt else 0L
                resumeRecoveryPosition = player.currentPosition.coerceAtLeast(0L)
                if (player.playerError != null || player.playbackState == Player.STATE_IDLE) refreshPausedSource()
                else {
                    player.play()
                    if (pausedForMs > resumeWatchdogStartsAfterMs) scheduleResumeWatchdog()
                }
            }
        }
        updatePlayIcon()
        showChrome()
    }

    /**
     * Re-resolves stream info without the cache, stores it, rebuilds formats and loads index 0 at
     * the restore position. It runs at most once per pause; a second call returns until a new
     * pause or an explicit retry re-arms it.
     */
    private fun refreshPausedSource() {
        if (shutdown || videoId.isBlank() || recoveryInFlight || resumeRecoveryAttempted) return
        cancelResumeWatchdog()
        recoveryInFlight = true
        resumeRecoveryAttempted = true
        val expectedTicket = ticket
        val expectedVideoId = videoId
        // Takes the later of the position recorded at pause and the player's current one, since a
        // failed or reset player may report 0.
        val restorePosition = maxOf(resumeRecoveryPosition, player.currentPosition.coerceAtLeast(0L))
        state.text = "جارٍ استعادة الفيديو من موضع التوقف..."
        spinner.visibility = View.VISIBLE
        recoveryWorker.execute {
            try {
                val info = StreamInfo.getInfo("https://www.youtube.com/watch?v=$expectedVideoId")
                val resolvedStreams = options(info)
                host.runOnUiThread {
                    if (shutdown || expectedTicket != ticket || expectedVideoId != videoId) return@runOnUiThread
                    recoveryInFlight = false
                    if (resolvedStreams.isEmpty()) {
                        spinner.visibility = View.GONE
                        state.text = "مصدر الفيديو غير متاح حاليًا."
                        showChrome()
                        return@runOnUiThread
                    }
                    storeInfo(expectedVideoId, info)
                    formats.clear() ; formats += resolvedStreams
                    // The fresh list starts a new fallback round; active = -1 prevents choose from
                    // reading a position from the old source.
                    unsuccessfulSources.clear() ; fallbackIsPending = false ; active = -1
                    // automaticFallback keeps the cleared round as is and uses restorePosition as
                    // the fallback baseline.
                    choose(0, restorePosition, automaticFallback = true)
                }
            } catch (error: Exception) {
                Log.w("DRARATOR.Player", "Cannot refresh paused media", error)
                host.runOnUiThread {
                    // A stale failure is dropped without clearing recoveryInFlight;
                    // reconnectExisting resets that flag when it bumps the ticket.
                    if (shutdown || expectedTicket != ticket || expectedVideoId != videoId) return@runOnUiThread
                    recoveryInFlight = false
                    spinner.visibility = View.GONE
                    state.text = "تعذر استعادة الفيديو. تحقق من الإنترنت واضغط تشغيل للمحاولة مجددًا."
                    showChrome()
                }
            }
        }
    }

    private fun rememberPosition() { savePlaybackPosition() }
    /**
     * Positions within the first 2 s or the last 2.5 s are not saved. For example, with a 600,000
     * ms video, saves happen only between 2,001 and 597,499 ms.
     */
    fun savePlaybackPosition() {
        if (videoId.isEmpty() || player.currentMediaItem == null || shutdown) return
        val position = player.currentPosition
        if (position <= 2_000L || (player.duration > 0L && position >= player.duration - 2_500L)) return
        host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE)
            .edit()
            .putLong("resume_$videoId", position)
            .apply()
        lastBackgroundSaveAt = SystemClock.elapsedRealtime()
    }
    /**
     * Background audio is wanted only while an item is loaded, playback is requested and it has
     * not ended.
     */
    fun keepAudioInBackground(): Boolean =
        !shutdown && player.currentMediaItem != null && player.playWhenReady && player.playbackState != Player.STATE_ENDED
    fun hasLoadedOrPendingVideo(): Boolean = !shutdown && videoId.isNotBlank()
    fun isPlaybackRequested(): Boolean = !shutdown && player.playWhenReady
    /**
     * An errored player with the background-resume preference set drops this video's cached info
     * and reopens from scratch. An idle player that should be playing is simply prepared again.
     */
    fun onReturnedToForeground() {
        if (shutdown || videoId.isBlank()) return
        if (player.playerError != null && host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).getBoolean("bg_resume_requested", false)) {
            synchronized(sourceLock) { recentInfo.remove(videoId) }
            openVideo(videoId, videoTitle, creator.text.toString(), startPaused = false)
        } else if (player.currentMediaItem != null && player.playWhenReady && player.playbackState == Player.STATE_IDLE) {
            player.prepare()
        }
    }
    /**
     * If PlaybackCore no longer holds a source for this id, the position is saved and the video
     * reopened with the same play or pause state. Otherwise the UI is rebound to the existing
     * playback without reloading.
     */
    fun reconnectExisting(id: String, title: String, channel: String) {
        if (shutdown || player.currentMediaItem == null) return
        if (!PlaybackCore.hasForegroundSource(id)) {
            val position = player.currentPosition.coerceAtLeast(0L)
            val wasPlaying = player.playWhenReady
            if (position > 0L) host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).edit().putLong("resume_$id", position).apply()
            openVideo(id, title, channel, startPaused = !wasPlaying)
            return
        }
        videoId = id ; videoTitle = title
        heading.text = title ; creator.text = channel
        // Invalidates callbacks still pending from before the reconnect; a refresh they drop is
        // no longer in flight.
        ticket++ ; recoveryInFlight = false
        spinner.visibility = View.GONE
        state.text = "تم استعادة جلسة التشغيل في الخلفية"
        // Re-prepares only an idle player without an error; an errored player is left for
        // togglePlayback to recover.
        if (player.playbackState == Player.STATE_IDLE && player.playerError == null) player.prepare()
        updatePlayIcon()
        resize()
        updatePiPParameters()
        showChrome()
    }
    private fun forgetPosition() { host.getSharedPreferences("DRARATOR_ONLY", Context.MODE_PRIVATE).edit().remove("resume_$videoId").apply() }
    /**
     * The ratio is clamped to the platform's PiP limits. For example, 32:9 (3.56) becomes 239:100,
     * while 9:16 (0.5625) passes through unchanged.
     */
    private fun pipRatio(): Rational {
        val ratio = videoWidth.toFloat() / videoHeight.coerceAtLeast(1)
        return when { ratio > 2.39f -> Rational(239, 100) ; ratio < 0.42f -> Rational(42, 100) ; else -> Rational(videoWidth.coerceAtLeast(1), videoHeight.coerceAtLeast(1)) }
    }
    /**
     * The source hint comes from the mini-player container when docked, else the viewport. On
     * Android 12 and later, auto-enter is allowed only while playback is requested and not ended;
     * failures from the platform are ignored.
     */
    private fun updatePiPParameters() {
        if (shutdown || player.currentMediaItem == null) return
        try {
            val builder = PictureInPictureParams.Builder().setAspectRatio(pipRatio())
            val rectangle = Rect()
            if ((miniTarget ?: viewport).getGlobalVisibleRect(rectangle) && !rectangle.isEmpty) builder.setSourceRectHint(rectangle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(player.playWhenReady && player.playbackState != Player.STATE_ENDED)
            host.setPictureInPictureParams(builder.build())
        } catch (_: Exception) {}
    }
    /**
     * The host prepares its layout and fullscreen is left first. Auto-enter is turned off for this
     * explicit entry, and any failure shows a toast.
     */
    fun enterPictureInPicture() {
        if (player.currentMediaItem == null) {
            Toast.makeText(host, "يجب تشغيل الفيديو أولاً", Toast.LENGTH_SHORT).show()
            return
        }
        host.prepareWatchForPip()
        if (fullscreen) setFull(false)
        try {
            val builder = PictureInPictureParams.Builder().setAspectRatio(pipRatio())
            val source = Rect()
            if (viewport.getGlobalVisibleRect(source) && !source.isEmpty) builder.setSourceRectHint(source)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setAutoEnterEnabled(false)
            host.enterPictureInPictureMode(builder.build())
        } catch (_: Exception) {
            Toast.makeText(host, "لا يتوفر PiP على هذا الجهاز", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Settings close and the chrome hides on entry. On exit the chrome returns and the PiP
     * parameters are refreshed for the next entry.
     */
    fun onPictureInPictureChanged(inPip: Boolean) {
        pipActive = inPip
        closeSettings()
        uiHandler.removeCallbacks(autoHide)
        mediaView.useController = false
        setChromeVisibility(!inPip)
        if (!inPip) showChrome()
        resize()
        if (!inPip) updatePiPParameters()
    }
    fun hasVideo(): Boolean = !shutdown && videoId.isNotBlank()
    fun currentVideoTitle(): String = videoTitle
    fun isPlayingVideo(): Boolean = player.isPlaying && !shutdown
    fun toggleMiniPlayback() = togglePlayback()
    /**
     * Moves only the video surface into the container; the controls stay in the viewport. Hold
     * speed and settings are cleared first since their controls become unreachable.
     */
    fun dockIntoMini(container: ViewGroup) {
        if (shutdown || miniTarget == container) return
        restoreHoldSpeed()
        centerPlay.animate().cancel()
        centerPlay.visibility = View.GONE
        closeSettings()
        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
        container.addView(mediaView, ViewGroup.LayoutParams(-1, -1))
        miniTarget = container
        updatePiPParameters()
    }
    fun restoreFromMini() {
        if (shutdown || miniTarget == null) return
        (mediaView.parent as? ViewGroup)?.removeView(mediaView)
        // Inserted at index 0 so the surface sits below the gesture layer and overlays again.
        viewport.addView(mediaView, 0, FrameLayout.LayoutParams(-1, -1))
        miniTarget = null
        mediaView.useController = false
        resize()
        updatePiPParameters()
        showChrome()
    }
    /**
     * In portrait the height follows the video at full screen width, clamped to 62% of the screen
     * height for tall videos or 42% otherwise, with a floor of 230 or 170 dp. For example, 1080 px
     * wide at 16:9 gives 607 px, inside 468–982 px on a 2340 px screen at density 2.75. Landscape
     * uses 78% of the screen height; fullscreen and PiP fill the parent.
     */
    private fun resize() {
        if (shutdown) return
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val screenWidth = resources.displayMetrics.widthPixels.coerceAtLeast(1)
        val screenHeight = resources.displayMetrics.heightPixels.coerceAtLeast(1)
        val portrait = videoHeight > videoWidth
        val videoHeightPx = (screenWidth.toLong() * videoHeight.coerceAtLeast(1) / videoWidth.coerceAtLeast(1)).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val maxShare = if (portrait) 0.62f else 0.42f
        val maximum = (screenHeight * maxShare).toInt().coerceAtLeast(1)
        val minimum = minOf(dp(if (portrait) 230 else 170), maximum)
        val height = videoHeightPx.coerceIn(minimum, maximum)
        // The existing params are reused when present, so other layout settings survive.
        val params = viewport.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(-1, height)
        params.height = when {
            pipActive || fullscreen -> -1
            landscape -> (screenHeight * 0.78f).toInt().coerceAtLeast(1)
            else -> height
        }
        viewport.layoutParams = params
        // Everything below the viewport is hidden in fullscreen and PiP so the viewport can take
        // the whole height.
        below.visibility = if (fullscreen || pipActive) View.GONE else View.VISIBLE
        details.visibility = if (fullscreen || pipActive) View.GONE else View.VISIBLE
        adContainer.visibility = if (fullscreen || pipActive) View.GONE else View.VISIBLE
    }
    private fun setFull(flag: Boolean) {
        fullscreen = flag
        // Fullscreen hides the status and navigation bars with sticky immersive mode; leaving it
        // restores light bars.
        host.window.decorView.systemUiVisibility = if (flag) View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        host.window.statusBarColor = if (flag) Color.BLACK else Color.WHITE
        host.window.navigationBarColor = if (flag) Color.BLACK else Color.WHITE
        expandButton.text = if (flag) "⤢" else "⛶"
        resize()
    }
    fun isFullScreen(): Boolean = fullscreen
    fun exitFullScreen() = setFull(false)
    fun onScreenChanged() { resize() }
    /**
     * The position is saved before shutdown is set, since savePlaybackPosition returns at once
     * afterwards. The ticket bump and cleared handler stop pending callbacks, and with
     * stopPlayback false the shared player keeps its media for background playback.
     */
    fun release(stopPlayback: Boolean = true) {
        if (shutdown) return
        rememberPosition()
        closeSettings()
        shutdown = true
        ticket++
        cancelResumeWatchdog()
        uiHandler.removeCallbacksAndMessages(null)
        // With shutdown already set, this only clears the hold flag and badge; the player speed is
        // not touched.
        restoreHoldSpeed()
        if (miniTarget != null) {
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            miniTarget = null
        }
        host.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        worker.shutdownNow()
        recoveryWorker.shutdownNow()
        images.shutdownNow()
        player.removeListener(playerListener)
        // Unbinding the surface after removing the listener leaves the shared player with no
        // reference to this view.
        mediaView.player = null
        PlaybackCore.detachUi()
        if (stopPlayback) {
            player.stop()
            player.clearMediaItems()
            host.stopService(Intent(host, PlaybackService::class.java))
        }
        advertisement.stopLoading()
        advertisement.destroy()
    }
}
