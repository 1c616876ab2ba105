/*
 * Pairs a display label and URL with an optional audio URL and MIME type.
 */
package com.drarator.rebuilt

data class Format(
    val label: String,
    val url: String,
    val audio: String? = null,
    val mime: String? = null
)
