// Stand-in for the video extractor library (org.schabi.newpipe.extractor), which no registry here
// serves: only the members the app calls. Lookups go through the Downloader given to init, to the
// service's origin; the system property "extractor.origin" points that origin at another site.
package org.schabi.newpipe.extractor

import java.io.IOException
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.localization.Localization

object NewPipe {
    @Volatile
    private var downloader: Downloader? = null

    @JvmStatic
    fun init(downloader: Downloader) {
        this.downloader = downloader
    }

    @JvmStatic
    fun getDownloader(): Downloader = downloader ?: throw IllegalStateException("NewPipe.init was not called")

    /** Asks the service for a page (its URL under https://www.youtube.com) and reads its JSON answer. */
    internal fun fetch(url: String): JSONObject {
        val origin = System.getProperty("extractor.origin") ?: "https://www.youtube.com"
        val target = url.replaceFirst(Regex("^https://(www\\.|m\\.)?youtube\\.com"), origin)
        val response = getDownloader().execute(Request("GET", target, emptyMap(), null, Localization("ar")))
        if (response.responseCode() != 200) {
            throw IOException("HTTP ${response.responseCode()}: ${response.responseBody().take(200)}")
        }
        return JSONObject(response.responseBody())
    }
}

open class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)

class Image(val url: String)

enum class MediaFormat {
    MPEG_4, WEBM, M4A, WEBMA;

    fun getName(): String = name
}
