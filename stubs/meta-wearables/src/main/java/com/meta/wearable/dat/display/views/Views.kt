// Stand-in for the vendor's wearables SDK (not served): the called members only, written from the callers.
package com.meta.wearable.dat.display.views

import com.meta.wearable.dat.display.types.VideoCodec
import com.meta.wearable.dat.display.types.VideoSource
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

enum class Alignment { START, CENTER, END, STRETCH }
enum class Direction { ROW, COLUMN, ROW_REVERSE, COLUMN_REVERSE }
enum class FlexBoxBackground { NONE, CARD }
enum class TextStyle { HEADING, BODY, META }
enum class TextColor { PRIMARY, SECONDARY }
enum class ButtonStyle { PRIMARY, SECONDARY, OUTLINE }
enum class IconStyle { FILLED, OUTLINE }
enum class ImageSize { ICON, FILL }
enum class CornerRadius { NONE, SMALL, MEDIUM }
enum class IconName { ADD, ARROW_BACK, ARROW_FORWARD, CAMERA, CHECK, CLOSE, HOME, INFO, MIC, PAUSE, PLAY, SETTINGS, STOP, WARNING }

/** One element on the lens: its [kind], its properties, its click handler and its children. */
class ViewElement(
    val kind: String,
    val props: Map<String, Any?>,
    val onClick: (() -> Unit)? = null,
    val children: List<ViewElement> = emptyList(),
)

/** Where content is built: top-level boxes and videos. */
open class ContentScope internal constructor() {
    internal val elements = mutableListOf<ViewElement>()

    fun flexBox(
        direction: Direction,
        gap: UInt = 0u,
        mainAxisAlignment: Alignment = Alignment.START,
        crossAxisAlignment: Alignment = Alignment.STRETCH,
        paddingTop: UInt = 0u,
        paddingBottom: UInt = 0u,
        paddingStart: UInt = 0u,
        paddingEnd: UInt = 0u,
        background: FlexBoxBackground = FlexBoxBackground.NONE,
        onClick: (() -> Unit)? = null,
        content: FlexBoxScope.() -> Unit,
    ) {
        val props = mapOf(
            "direction" to direction, "gap" to gap, "mainAxisAlignment" to mainAxisAlignment,
            "crossAxisAlignment" to crossAxisAlignment, "padding" to listOf(paddingTop, paddingEnd, paddingBottom, paddingStart),
            "background" to background,
        )
        elements += ViewElement("flexBox", props, onClick, FlexBoxScope().apply(content).elements)
    }

    fun video(player: VideoPlayer) {
        elements += ViewElement("video", mapOf("player" to player))
    }
}

/** Inside a box: nested boxes and leaf elements. */
class FlexBoxScope internal constructor() : ContentScope() {
    fun text(text: String, textStyle: TextStyle = TextStyle.BODY, color: TextColor = TextColor.PRIMARY, align: Alignment = Alignment.START) {
        elements += ViewElement("text", mapOf("text" to text, "textStyle" to textStyle, "color" to color, "align" to align))
    }

    fun image(url: String, size: ImageSize = ImageSize.FILL, cornerRadius: CornerRadius = CornerRadius.NONE, align: Alignment = Alignment.START) {
        elements += ViewElement("image", mapOf("url" to url, "size" to size, "cornerRadius" to cornerRadius, "align" to align))
    }

    fun button(text: String, style: ButtonStyle = ButtonStyle.PRIMARY, icon: IconName? = null, onClick: () -> Unit, align: Alignment = Alignment.START) {
        elements += ViewElement("button", mapOf("text" to text, "style" to style, "icon" to icon, "align" to align), onClick)
    }

    fun icon(name: IconName, style: IconStyle = IconStyle.FILLED, align: Alignment = Alignment.START) {
        elements += ViewElement("icon", mapOf("name" to name, "style" to style, "align" to align))
    }
}

/** Why a video could not play. */
data class VideoPlayerError(val reason: String)

/** Plays a video on the lens; a source the glasses cannot fetch reports an error on [errors]. */
class VideoPlayer(val source: VideoSource, val codec: VideoCodec) {
    private val _errors = MutableSharedFlow<VideoPlayerError>(replay = 1)
    val errors: SharedFlow<VideoPlayerError> = _errors.asSharedFlow()

    @Volatile var isPlaying: Boolean = false
        private set

    fun play() {
        val url = (source as VideoSource.Url).url
        val reason = try {
            val uri = URI(url)
            when (uri.scheme?.lowercase()) {
                "http", "https" -> null
                "file" -> if (File(uri).isFile) null else "no such file: $url"
                else -> "unsupported source: $url"
            }
        } catch (e: IllegalArgumentException) {
            "malformed url: $url"
        } catch (e: java.net.URISyntaxException) {
            "malformed url: $url"
        }
        isPlaying = reason == null
        if (reason != null) _errors.tryEmit(VideoPlayerError(reason))
    }

    fun close() {
        isPlaying = false
    }
}
