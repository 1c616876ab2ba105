// Stand-in for the extractor library's downloader API (see stubs/extractor/.../NewPipe.kt).
package org.schabi.newpipe.extractor.downloader

import org.schabi.newpipe.extractor.localization.Localization

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>?,
    private val dataToSend: ByteArray?,
    private val localization: Localization?
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>>? = headers
    fun dataToSend(): ByteArray? = dataToSend
    fun localization(): Localization? = localization
}

/**
 * The message, headers and latest URL are stored here but have no getters, unlike the library's
 * Response.
 */
class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String,
    private val latestUrl: String
) {
    fun responseCode(): Int = responseCode
    fun responseBody(): String = responseBody
}
