/*
 * Performs extractor HTTP requests over HttpURLConnection. It opens a connection with timeouts, a
 * fixed mobile browser User-Agent, and language and caller headers, optionally writes a body, then
 * reads the whole response as text into a Response. The connection is disconnected in finally,
 * even when reading throws.
 */
package com.drarator.rebuilt

import java.net.HttpURLConnection
import java.net.URL
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

class HttpDownloader : Downloader() {
    override fun execute(request: Request): Response {
        // Caller headers are applied last, so they override the User-Agent, Accept-Encoding or
        // Accept-Language set here; for a repeated name only the last value survives.
        fun connection(url: String): HttpURLConnection {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 18_000
            connection.readTimeout = 25_000
            connection.instanceFollowRedirects = true
            connection.requestMethod = request.httpMethod()
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
            )
            // Keep responses identity-encoded.
            connection.setRequestProperty("Accept-Encoding", "identity")
            request.localization()?.localizationCode?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Accept-Language", it)
            }
            request.headers()?.forEach { (name, values) ->
                values.forEach { value -> connection.setRequestProperty(name, value) }
            }
            return connection
        }

        val initialConnection = connection(request.url())
        try {
            val payload = request.dataToSend()
            // A null or empty payload sends no body; doOutput must be set before the output stream
            // is opened.
            if (payload?.isNotEmpty() == true) {
                initialConnection.doOutput = true
                initialConnection.outputStream.use { it.write(payload) }
            }
            val status = initialConnection.responseCode
            // Statuses 200–399 read inputStream and others read errorStream, which can be null and
            // then yields an empty body.
            val stream = if (status in 200..399) initialConnection.inputStream else initialConnection.errorStream
            // HEAD responses are never read, so their body is always empty.
            val body = stream
                ?.takeIf { !request.httpMethod().equals("HEAD", ignoreCase = true) }
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            return Response(
                status,
                initialConnection.responseMessage.orEmpty(),
                initialConnection.headerFields.filterKeys { it != null }.mapKeys { it.key!! }
                    .mapValues { it.value ?: emptyList() },
                body,
                initialConnection.url.toExternalForm()
            )
        } finally {
            initialConnection.disconnect()
        }
    }
}
