package com.zennelor.glasses.core.impl

import com.zennelor.glasses.core.Alignment
import com.zennelor.glasses.core.CornerRadius
import com.zennelor.glasses.core.DisplayClient
import com.zennelor.glasses.core.DisplayIds
import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.DisplayRootScope
import com.zennelor.glasses.core.EffectiveOverflow
import com.zennelor.glasses.core.EventLogger
import com.zennelor.glasses.core.GlassesTransport
import com.zennelor.glasses.core.ImageSize
import com.zennelor.glasses.core.LogLevel
import com.zennelor.glasses.core.Overflow
import com.zennelor.glasses.core.Photo
import com.zennelor.glasses.core.RuntimeEvent
import com.zennelor.glasses.core.VideoClip
import com.zennelor.glasses.core.clipDisplayTree
import com.zennelor.glasses.core.localMediaSiblingsDroppedWarn
import com.zennelor.glasses.core.normalizeDisplayRoot
import com.zennelor.glasses.core.pageNavId
import com.zennelor.glasses.core.paginateDisplayTree
import com.zennelor.glasses.core.preparingVideoCard
import com.zennelor.glasses.core.resolveOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [DisplayClient] backed by a [GlassesTransport]. Owns the onTap-id registry (from the
 * ephemeral builder) so a tap routes to the Kotlin lambda, and — via [MediaDelivery] —
 * hosts a recorded clip or a captured photo so the lens can fetch it.
 *
 * When a display panel is known, the tree is resolved against it: a root that overflows
 * with a paginate policy is split into pages (taps on the trailing nav button flip the page
 * without a Kotlin handler), a clip policy cuts it to the panel, everything else passes
 * through — only the page at the cursor is sent. A tap on the nav button flips [pageIndex]
 * then re-sends via [pagingScope] (onTap is non-suspend).
 *
 * Media that cannot be shown is dropped; every drop emits a `RuntimeEvent.Log`.
 */
internal class DefaultDisplayClient(
    private val transport: GlassesTransport,
    private val eventLogger: EventLogger? = null,
    private val mediaDelivery: MediaDelivery? = null,
    private val pagingScope: CoroutineScope? = null,
) : DisplayClient {

    private var handlers: Map<String, () -> Unit> = emptyMap()
    // The resolved pages of the shown tree + cursor + the current back handler — a nav tap
    // flips the cursor and re-sends via sendCurrentPage().
    private var pages: List<DisplayNode> = emptyList()
    private var pageIndex = 0
    private var pageOnBack: (() -> Unit)? = null

    // Observable record of what is shown: null = nothing.
    private val _shownKind = MutableStateFlow<String?>(null)
    /**
     * Read-only view of `_shownKind` for observers.
     */
    internal val shownKind: StateFlow<String?> = _shownKind

    override val isAvailable: Boolean get() = transport.isDisplayCapable

    override suspend fun show(onBack: (() -> Unit)?, content: DisplayRootScope.() -> Unit) {
        val scope = DisplayRootScope(DisplayIds())
        scope.content()
        // The new tree's handlers replace the old ones only when a tree is sent; the early
        // returns that show nothing keep the handlers of what is still displayed.

        // A full-screen recorded clip takes the hosted-video path.
        scope.localVideoClip?.let { clip ->
            // Local siblings beside a full-screen video are dropped with one log.
            if (scope.nodes.isNotEmpty()) {
                eventLogger?.emit(
                    RuntimeEvent.Log(
                        LogLevel.WARN,
                        "display.video_dropped",
                        JsonObject(mapOf("reason" to JsonPrimitive(localMediaSiblingsDroppedWarn().reason))),
                    ),
                )
            }
            // With no uri, nothing is sent and the current display stays.
            val uri = clip.uri ?: run {
                eventLogger?.emit(deliveryFailed("video", "the clip had no uri to host"))
                return
            }
            // Hosting a clip that isn't hosted yet takes a while: show a preparing card and
            // point at prepareVideo() so an app can host ahead of time.
            val needsHosting = mediaDelivery != null && !mediaDelivery.isHosted(uri)
            // False when there is no `mediaDelivery`. In that case `url` below is also null, so no
            // preparing card is shown before the failure log.
            if (needsHosting) {
                // Taps on the preparing card are ignored; only onBack is wired.
                transport.showDisplay(preparingVideoCard(), {}, onBack)
                _shownKind.value = "video_preparing"
                eventLogger?.emit(
                    RuntimeEvent.Log(
                        LogLevel.INFO,
                        "display.video_preparing",
                        JsonObject(
                            mapOf(
                                "reason" to JsonPrimitive(
                                    "hosting the recorded clip for the lens — a few seconds for a " +
                                        "large clip; call glasses.display.prepareVideo(clip) ahead " +
                                        "of time to make this instant",
                                ),
                            ),
                        ),
                    ),
                )
            }
            val url = mediaDelivery?.hostedUrl(uri, MediaKind.VIDEO)
            if (url != null) {
                handlers = scope.handlers
                present(DisplayNode.Video(url), onBack)
                _shownKind.value = "video"
                return
            }
            // Only clear when the preparing card was actually sent. Otherwise whatever was on the
            // lens before is left as it is.
            if (needsHosting) {
                // Hosting failed after the preparing card went up — clear it.
                transport.clearDisplay()
                _shownKind.value = null
            }
            // Hosting the clip for the lens failed (no media host, or the upload failed):
            // one WARN, nothing shown.
            eventLogger?.emit(
                deliveryFailed(
                    "video",
                    "could not host the recorded clip for display — the glasses can only fetch an " +
                        "http(s) URL; check connectivity / clip size",
                ),
            )
            return
        }

        // A locally-captured photo takes the image-hosting path.
        scope.localPhoto?.let { photo ->
            val uri = photo.uri ?: run {
                eventLogger?.emit(deliveryFailed("image", "the photo had no uri to host"))
                return
            }
            val url = mediaDelivery?.hostedUrl(uri, MediaKind.IMAGE)
            if (url != null) {
                handlers = scope.handlers
                present(DisplayNode.Image(url, ImageSize.FILL, CornerRadius.NONE, Alignment.CENTER), onBack)
                _shownKind.value = "image"
                return
            }
            eventLogger?.emit(
                deliveryFailed(
                    "image",
                    "could not host the photo for display — the glasses can only fetch an " +
                        "http(s) URL; check connectivity",
                ),
            )
            return
        }

        // A raw video root that normalization dropped is reported with one log.
        val normalized = normalizeDisplayRoot(scope.nodes)
        normalized.droppedVideoWarn?.let { warn ->
            eventLogger?.emit(
                RuntimeEvent.Log(
                    LogLevel.WARN,
                    "display.video_dropped",
                    JsonObject(buildMap<String, JsonElement> {
                        // The url key is left out rather than written as null when the dropped
                        // video had none.
                        warn.url?.let { put("url", JsonPrimitive(it)) }
                        put("reason", JsonPrimitive(warn.reason))
                    }),
                ),
            )
        }

        handlers = scope.handlers
        present(normalized.root, onBack)
        // Set after the send, so observers see the new kind only once the tree has gone to the
        // transport.
        _shownKind.value = normalized.shownKind
    }

    /**
     * Resolve [root] against the panel and send the first page. Only the page at the cursor
     * is sent; [pages] is retained so a tap on the trailing nav button can flip the cursor.
     * A paginate policy splits the tree into pages ([paginateDisplayTree]); a clip policy
     * cuts it to the panel ([clipDisplayTree]).
     */
    private suspend fun present(root: DisplayNode, onBack: (() -> Unit)?) {
        val panel = transport.displayPanel()
        // Null when no panel is known, which sends the tree unchanged.
        val effective = panel?.let { resolveOverflow(rootOverflow(root), it) }
        pages = when {
            panel == null -> listOf(root)
            effective == EffectiveOverflow.PAGINATE -> paginateDisplayTree(root, panel)
            effective == EffectiveOverflow.CLIP -> listOf(clipDisplayTree(root, panel))
            else -> listOf(root)
        }
        // A new tree always opens on its first page, whatever page the previous tree was on.
        pageIndex = 0
        // Kept so a re-send after a nav tap carries the same back handler as the first send.
        pageOnBack = onBack
        sendCurrentPage()
    }

    private suspend fun sendCurrentPage() {
        // Nothing is sent when `pages` is empty, as after clear(), or when the cursor is past the
        // end.
        val page = pages.getOrNull(pageIndex) ?: return
        // Every tap on a page goes through onSelect, so paging works without any handler
        // registered for the nav button.
        transport.showDisplay(page, onSelect = ::onSelect, pageOnBack)
    }

    private fun onSelect(id: String) {
        // The nav id is matched before the handler map, so a tap on it never reaches `handlers`.
        if (id == pageNavId()) {
            // The paging nav button: advance the cursor (wrapping) and re-send; nothing to do
            // for a single page. sendCurrentPage() is suspend but onTap is not, so the re-send
            // hops through pagingScope; without one the cursor moves but nothing is re-sent.
            if (pages.size <= 1) return
            // Advance and wrap to the first page. With 3 pages, index 2 becomes (2 + 1) % 3 = 0,
            // so the nav button cycles endlessly rather than stopping at the last page.
            pageIndex = (pageIndex + 1) % pages.size
            pagingScope?.launch { sendCurrentPage() }
            return
        }
        // An id with no registered handler is ignored.
        handlers[id]?.invoke()
    }

    /** The overflow policy of a FlexBox root; AUTO for any other root or when it sets none. */
    private fun rootOverflow(root: DisplayNode): Overflow =
        (root as? DisplayNode.FlexBox)?.overflow ?: Overflow.AUTO

    override suspend fun clear() {
        // Resetting the cursor state drops paging, so a nav tap arriving after clear() finds no
        // pages and re-sends nothing.
        handlers = emptyMap()
        pages = emptyList()
        pageIndex = 0
        pageOnBack = null
        transport.clearDisplay()
        _shownKind.value = null
    }

    override suspend fun forgetHostedVideo(clip: VideoClip) {
        clip.uri?.let { mediaDelivery?.forget(it, MediaKind.VIDEO) }
    }

    override suspend fun forgetHostedImage(photo: Photo) {
        photo.uri?.let { mediaDelivery?.forget(it, MediaKind.IMAGE) }
    }

    override suspend fun prepareVideo(clip: VideoClip): Boolean {
        val uri = clip.uri ?: return false
        // True only when a hosted URL came back. It is false for a clip without a uri, when there
        // is no media host, or when hosting failed.
        return mediaDelivery?.hostedUrl(uri, kind = MediaKind.VIDEO) != null
    }

    /**
     * Builds the event name from the kind, e.g. "video" gives "display.video_delivery_failed".
     */
    private fun deliveryFailed(kind: String, reason: String) = RuntimeEvent.Log(
        LogLevel.WARN,
        "display.${kind}_delivery_failed",
        JsonObject(mapOf("reason" to JsonPrimitive(reason))),
    )
}
