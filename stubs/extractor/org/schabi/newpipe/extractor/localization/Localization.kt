// Stand-in for the extractor library's localization (see stubs/extractor/.../NewPipe.kt).
package org.schabi.newpipe.extractor.localization

class Localization(val localizationCode: String)
