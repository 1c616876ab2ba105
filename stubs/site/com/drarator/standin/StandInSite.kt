// Stand-in for the video service: an HTTPS server on loopback that serves, from videos.json, each
// video's page (the JSON that the extractor stand-in in stubs/extractor reads), the trending list,
// thumbnails and small media files. Routes of a stream in videos.json: media (the file), expiring
// (403 for the links of a video's first lookup), error (an HTML error page), missing (404);
// redirect/<file> sends the client to the file over plain http.
package com.drarator.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInSite {
    private val root = File(System.getProperty("site.root", "stubs/site"))
    private val data = JSONObject(File(root, "videos.json").readText())
    private val videos = data.getJSONObject("videos")
    private val lookups = ConcurrentHashMap<String, AtomicInteger>()
    private var origin: String? = null

    /** Starts the site once and points the extractor's origin at it; returns that origin. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        origin?.let { return it }
        val password = "drarator".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("site.keystore", "target/site.jks")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "stand-in-site").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return "https://localhost:${server.address.port}".also {
            origin = it
            System.setProperty("extractor.origin", it)
        }
    }

    /** How many times a video's page was looked up. */
    @JvmStatic
    fun lookups(id: String): Int = lookups[id]?.get() ?: 0

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty()
        val route = path.substringAfter('/').substringBefore('/')
        val file = File(root, "media/" + path.substringAfterLast('/'))
        when {
            // The watch route answers with the extractor's JSON for the video, where the real
            // service serves an HTML page. An unknown id gets a 404 here.
            path == "/watch" -> {
                val id = query.substringAfter("v=").substringBefore('&')
                if (videos.has(id)) send(exchange, 200, "application/json", page(id).toString().toByteArray())
                else send(exchange, 404, "text/plain", "Video not found".toByteArray())
            }
            // The trending route likewise returns a JSON list of items rather than an HTML page.
            path == "/feed/trending" -> send(exchange, 200, "application/json",
                JSONObject().put("relatedItems", items(data.getJSONArray("trending"))).toString().toByteArray())
            route == "error" -> send(exchange, 200, "text/html", "<html><body>Error 500</body></html>".toByteArray())
            route == "redirect" -> {
                exchange.responseHeaders.add("Location", "http://localhost:${exchange.localAddress.port}/media/${file.name}")
                send(exchange, 302, "text/plain", ByteArray(0))
            }
            route == "missing" || !file.isFile -> send(exchange, 404, "text/plain", "Not found".toByteArray())
            route == "expiring" && query == "n=1" -> send(exchange, 403, "text/plain", "Link expired".toByteArray())
            else -> send(exchange, 200, type(file.name), file.readBytes())
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun type(name: String) = when (name.substringAfterLast('.')) {
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "m4a" -> "audio/mp4"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }

    private fun page(id: String): JSONObject {
        val video = videos.getJSONObject(id)
        val lookup = lookups.computeIfAbsent(id) { AtomicInteger() }.incrementAndGet()
        fun streams(key: String) = JSONArray().also { out ->
            val list = video.optJSONArray(key) ?: JSONArray()
            for (i in 0 until list.length()) {
                val stream = JSONObject(list.getJSONObject(i).toString())
                val file = stream.remove("file")
                // Each link carries its lookup count, so links expire by lookup here, with a 403
                // only for the first lookup's expiring routes, not by time as on the real service.
                stream.put("url", "$origin/${stream.remove("route") ?: "media"}/$file?n=$lookup")
                out.put(stream)
            }
        }
        return JSONObject()
            .put("name", video.getString("title"))
            .put("uploaderName", video.getString("channel"))
            .put("ageLimit", video.getInt("ageLimit"))
            .put("hlsUrl", video.optString("hls").takeIf { it.isNotEmpty() }?.let { "$origin/media/$it" })
            .put("videoStreams", streams("videoStreams"))
            .put("videoOnlyStreams", streams("videoOnlyStreams"))
            .put("audioStreams", streams("audioStreams"))
            .put("relatedItems", items(video.getJSONArray("related")))
    }

    private fun items(ids: JSONArray) = JSONArray().also { out ->
        for (i in 0 until ids.length()) {
            val id = ids.getString(i)
            val video = videos.getJSONObject(id)
            out.put(JSONObject()
                .put("url", "https://www.youtube.com/watch?v=$id")
                .put("name", video.getString("title"))
                .put("uploaderName", video.getString("channel"))
                .put("thumbnail", "$origin/media/thumb.png"))
        }
    }
}
