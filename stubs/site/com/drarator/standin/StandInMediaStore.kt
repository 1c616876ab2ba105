// Stand-in for the phone's MediaStore under the "media" authority. Android's MediaStore keeps videos
// in Downloads; Robolectric's fake one takes a video only under DCIM, Movies or Pictures, so this one
// stores the row under a neutral type and passes on the rest to Robolectric's fake.
package com.drarator.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.fakes.FakeMediaProvider

class StandInMediaStore : ContentProvider() {
    private val media = Robolectric.buildContentProvider(FakeMediaProvider::class.java).create("fake-media").get()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?) =
        media.insert(uri, ContentValues(values).apply { put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream") })
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        media.query(uri, projection, selection, args, order)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = media.update(uri, values, selection, args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = media.delete(uri, selection, args)
    override fun getType(uri: Uri) = media.getType(uri)
    override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)
}
