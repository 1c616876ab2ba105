// Stand-in for the extractor library's kiosk (trending) list (see stubs/extractor/.../NewPipe.kt).
package org.schabi.newpipe.extractor.kiosk

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.objects

class KioskInfo(val relatedItems: List<StreamInfoItem>) {
    companion object {
        /**
         * Reads one JSON answer with no next page, unlike the library's paged list.
         */
        @JvmStatic
        fun getInfo(url: String): KioskInfo =
            KioskInfo(NewPipe.fetch(url).optJSONArray("relatedItems").objects().map { StreamInfoItem.from(it) })
    }
}
