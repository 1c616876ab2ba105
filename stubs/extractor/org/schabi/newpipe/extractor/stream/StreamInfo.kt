// Stand-in for the extractor library's stream info (see stubs/extractor/.../NewPipe.kt): built from
// the service's JSON answer for the video's page.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe

class StreamInfo(
    val name: String,
    val uploaderName: String,
    val ageLimit: Int,
    val hlsUrl: String?,
    val dashMpdUrl: String?,
    val videoStreams: List<VideoStream>,
    val videoOnlyStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    val relatedItems: List<InfoItem>
) {
    companion object {
        @JvmStatic
        fun getInfo(url: String): StreamInfo {
            // Takes only watch, youtu.be and shorts links, whereas the library's link handler also
            // accepts embed links.
            val id = Regex("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
                ?: throw IOException("Not a video link: $url")
            val page = NewPipe.fetch("https://www.youtube.com/watch?v=$id")
            fun videos(key: String, videoOnly: Boolean) = page.optJSONArray(key).objects().map {
                VideoStream(it.getString("url"), format(it), it.getString("resolution"), it.optInt("height", -1), videoOnly)
            }
            return StreamInfo(
                page.getString("name"),
                page.optString("uploaderName"),
                page.optInt("ageLimit"),
                page.optString("hlsUrl").ifEmpty { null },
                page.optString("dashMpdUrl").ifEmpty { null },
                videos("videoStreams", false),
                videos("videoOnlyStreams", true),
                page.optJSONArray("audioStreams").objects().map { AudioStream(it.getString("url"), format(it), it.optInt("averageBitrate", -1)) },
                page.optJSONArray("relatedItems").objects().map(StreamInfoItem::from)
            )
        }

        private fun format(stream: JSONObject): MediaFormat? =
            MediaFormat.values().firstOrNull { it.name == stream.optString("format") }
    }
}

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

class VideoStream(
    val content: String,
    val format: MediaFormat?,
    val resolution: String,
    val height: Int,
    val isVideoOnly: Boolean
) {
    val isUrl: Boolean get() = content.contains("://")
}

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int) {
    val isUrl: Boolean get() = content.contains("://")
}

/**
 * Only two of the library's stream types exist here, and any other type name read from the JSON
 * becomes VIDEO_STREAM.
 */
enum class StreamType { VIDEO_STREAM, LIVE_STREAM }

class StreamInfoItem(url: String, name: String, thumbnails: List<Image>, val uploaderName: String?, val streamType: StreamType?) :
    InfoItem(url, name, thumbnails) {
    companion object {
        internal fun from(item: JSONObject) = StreamInfoItem(
            item.getString("url"),
            item.getString("name"),
            listOfNotNull(item.optString("thumbnail").ifEmpty { null }?.let(::Image)),
            item.optString("uploaderName").ifEmpty { null },
            StreamType.values().firstOrNull { it.name == item.optString("streamType") } ?: StreamType.VIDEO_STREAM
        )
    }
}
