/*
 * Draws a 144x144 image once (a rounded dark backdrop, an inset rounded colored block and a large
 * centered white glyph) and returns it as PNG bytes, caching the array for every later call.
 */
package com.drarator.rebuilt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.io.ByteArrayOutputStream

object AudioNotificationArt {
    @Volatile
    private var cached: ByteArray? = null

    fun png(): ByteArray {
        // Lock-free fast path; @Volatile makes an array published by another thread visible here.
        cached?.let { return it }
        // Re-checks the cache under the lock so two racing first calls render only once.
        return synchronized(this) {
            cached ?: Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888).let { bitmap ->
                val canvas = Canvas(bitmap)
                val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(22, 27, 43) }
                canvas.drawRoundRect(RectF(0f, 0f, 144f, 144f), 27f, 27f, background)
                val block = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(240, 47, 73) }
                canvas.drawRoundRect(RectF(8f, 8f, 136f, 136f), 24f, 24f, block)
                val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textAlign = Paint.Align.CENTER
                    textSize = 102f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                // With textAlign CENTER, x 72 is the horizontal middle; y is the text baseline,
                // not its top.
                canvas.drawText("♫", 72f, 105f, icon)
                ByteArrayOutputStream().use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                    output.toByteArray()
                }.also {
                    // Safe to recycle here because the PNG bytes are already copied out; all
                    // callers share this one array.
                    bitmap.recycle()
                    cached = it
                }
            }
        }
    }
}
