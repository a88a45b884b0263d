// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.display.types

class DisplayConfiguration

enum class DisplayState { STARTING, STARTED, STOPPED }

enum class VideoCodec { MP4 }

sealed class VideoSource {
    data class Url(val url: String) : VideoSource()
}
