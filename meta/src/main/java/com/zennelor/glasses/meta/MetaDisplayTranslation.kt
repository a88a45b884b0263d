/*
 * Translates a core DisplayNode tree into calls on the Meta display view DSL, walking it top-down.
 * renderRoot handles the top node and hands every child to renderChild, which recurses through
 * nested flex boxes. Both pass the same onSelect callback down, so each clickable box or button
 * reports its string id to one handler. Private toMeta extensions map each core enum one-to-one
 * onto its SDK counterpart, and toIconName resolves icon strings by constant name. The only thing
 * that outlives the walk is the VideoPlayer returned for a video root.
 */
package com.zennelor.glasses.meta

import com.zennelor.glasses.core.Alignment as CoreAlignment
import com.zennelor.glasses.core.Background
import com.zennelor.glasses.core.ButtonStyle as CoreButtonStyle
import com.zennelor.glasses.core.CornerRadius as CoreCornerRadius
import com.zennelor.glasses.core.Direction as CoreDirection
import com.zennelor.glasses.core.DisplayNode
import com.zennelor.glasses.core.IconStyle as CoreIconStyle
import com.zennelor.glasses.core.ImageSize as CoreImageSize
import com.zennelor.glasses.core.TextColor as CoreTextColor
import com.zennelor.glasses.core.TextStyle as CoreTextStyle
import com.meta.wearable.dat.display.types.VideoCodec
import com.meta.wearable.dat.display.types.VideoSource
import com.meta.wearable.dat.display.views.Alignment
import com.meta.wearable.dat.display.views.ButtonStyle
import com.meta.wearable.dat.display.views.ContentScope
import com.meta.wearable.dat.display.views.CornerRadius
import com.meta.wearable.dat.display.views.Direction
import com.meta.wearable.dat.display.views.FlexBoxBackground
import com.meta.wearable.dat.display.views.FlexBoxScope
import com.meta.wearable.dat.display.views.IconName
import com.meta.wearable.dat.display.views.IconStyle
import com.meta.wearable.dat.display.views.ImageSize
import com.meta.wearable.dat.display.views.TextColor
import com.meta.wearable.dat.display.views.TextStyle
import com.meta.wearable.dat.display.views.VideoPlayer

/**
 * Renders a [DisplayNode] tree into a Meta Display [ContentScope] via the
 * mwdat-view DSL (flexBox / text / image / button / icon / video).
 *
 * Returns a [VideoPlayer] when the tree's root is a [DisplayNode.Video];
 * otherwise returns null.
 */
fun ContentScope.renderRoot(
    node: DisplayNode,
    onSelect: (String) -> Unit,
): VideoPlayer? {
  // A FlexBox root is emitted here instead of through renderChild because renderChild needs a
  // FlexBoxScope receiver while this one is a ContentScope. The argument list therefore duplicates
  // the one in renderChild, and both must change together when a box property is added.
  if (node is DisplayNode.FlexBox) {
    // Core padding left and right become the SDK's start and end. onClick stays null when the node
    // has no id, so the box is not clickable. Otherwise the lambda captures the id and passes it
    // to onSelect.
    flexBox(
      direction = node.direction.toMeta(),
      gap = node.gap,
      mainAxisAlignment = node.mainAlign.toMeta(),
      crossAxisAlignment = node.crossAlign.toMeta(),
      paddingTop = node.padding.top,
      paddingBottom = node.padding.bottom,
      paddingStart = node.padding.left,
      paddingEnd = node.padding.right,
      background = node.background.toMeta(),
      onClick = node.onClick?.let { id -> { onSelect(id) } },
    ) {
      // Children are emitted in list order. An empty list yields an empty box.
      node.children.forEach { renderChild(it, onSelect) }
    }
    return null
  }

  // A Video root is rendered through a player that is handed back to the caller.
  if (node is DisplayNode.Video) {
    // The codec is always MP4 whatever the URL points to. The same instance is passed to video and
    // returned, so the caller holds the player that is on screen.
    val player =
        VideoPlayer(source = VideoSource.Url(node.url), codec = VideoCodec.MP4)
    video(player)
    return player
  }

  // Any other root is wrapped in a single-child column so it still renders.
  flexBox(direction = Direction.COLUMN) {
    // For example, a Text root becomes a column holding one text element. A Video root never
    // reaches this point because it returned above, so only nested videos hit renderChild's Video
    // branch.
    renderChild(node, onSelect)
  }
  return null
}

/** Renders one child node inside a [FlexBoxScope]. */
fun FlexBoxScope.renderChild(node: DisplayNode, onSelect: (String) -> Unit) {
  // Each branch emits at most one SDK element. FlexBox recurses with the same onSelect, so click
  // ids from any depth reach the caller unchanged.
  when (node) {
    is DisplayNode.FlexBox ->
        flexBox(
          direction = node.direction.toMeta(),
          gap = node.gap,
          mainAxisAlignment = node.mainAlign.toMeta(),
          crossAxisAlignment = node.crossAlign.toMeta(),
          paddingTop = node.padding.top,
          paddingBottom = node.padding.bottom,
          paddingStart = node.padding.left,
          paddingEnd = node.padding.right,
          background = node.background.toMeta(),
          onClick = node.onClick?.let { id -> { onSelect(id) } },
        ) {
          node.children.forEach { renderChild(it, onSelect) }
        }
    is DisplayNode.Text ->
        text(
          text = node.text,
          textStyle = node.style.toMeta(),
          color = node.color.toMeta(),
          align = node.align.toMeta(),
        )
    is DisplayNode.Image ->
        image(
          url = node.url,
          size = node.size.toMeta(),
          cornerRadius = node.cornerRadius.toMeta(),
          align = node.align.toMeta(),
        )
    is DisplayNode.Button ->
        button(
          text = node.text,
          style = node.style.toMeta(),
          icon = node.icon?.toIconName(),
          onClick = { onSelect(node.id) },
          align = node.align.toMeta(),
        )
    is DisplayNode.Icon ->
        node.name.toIconName()?.let {
          // If the name does not resolve, the let block is skipped and nothing is emitted for this
          // node, with no error raised.
          icon(name = it, style = node.style.toMeta(), align = node.align.toMeta())
        }
    // A nested video is not rendered.
    is DisplayNode.Video -> Unit
  }
}

// =============================== Core -> SDK enum mapping ===============================

private fun CoreDirection.toMeta(): Direction =
    when (this) {
      // Each mapping below lists every enum constant with no else branch. Because these are when
      // expressions, adding a core constant stops compilation here until it is mapped.
      CoreDirection.ROW -> Direction.ROW
      CoreDirection.COLUMN -> Direction.COLUMN
      CoreDirection.ROW_REVERSE -> Direction.ROW_REVERSE
      CoreDirection.COLUMN_REVERSE -> Direction.COLUMN_REVERSE
    }

private fun CoreAlignment.toMeta(): Alignment =
    when (this) {
      CoreAlignment.START -> Alignment.START
      CoreAlignment.CENTER -> Alignment.CENTER
      CoreAlignment.END -> Alignment.END
      CoreAlignment.STRETCH -> Alignment.STRETCH
    }

private fun Background.toMeta(): FlexBoxBackground =
    when (this) {
      Background.NONE -> FlexBoxBackground.NONE
      Background.CARD -> FlexBoxBackground.CARD
    }

private fun CoreTextStyle.toMeta(): TextStyle =
    when (this) {
      CoreTextStyle.HEADING -> TextStyle.HEADING
      CoreTextStyle.BODY -> TextStyle.BODY
      // Caption maps to the SDK's META style.
      CoreTextStyle.CAPTION -> TextStyle.META
    }

private fun CoreTextColor.toMeta(): TextColor =
    when (this) {
      CoreTextColor.PRIMARY -> TextColor.PRIMARY
      CoreTextColor.SECONDARY -> TextColor.SECONDARY
    }

private fun CoreButtonStyle.toMeta(): ButtonStyle =
    when (this) {
      CoreButtonStyle.PRIMARY -> ButtonStyle.PRIMARY
      CoreButtonStyle.SECONDARY -> ButtonStyle.SECONDARY
      CoreButtonStyle.OUTLINE -> ButtonStyle.OUTLINE
    }

private fun CoreIconStyle.toMeta(): IconStyle =
    when (this) {
      CoreIconStyle.FILLED -> IconStyle.FILLED
      CoreIconStyle.OUTLINE -> IconStyle.OUTLINE
    }

private fun CoreImageSize.toMeta(): ImageSize =
    when (this) {
      CoreImageSize.ICON -> ImageSize.ICON
      CoreImageSize.FILL -> ImageSize.FILL
    }

private fun CoreCornerRadius.toMeta(): CornerRadius =
    when (this) {
      CoreCornerRadius.NONE -> CornerRadius.NONE
      CoreCornerRadius.SMALL -> CornerRadius.SMALL
      CoreCornerRadius.MEDIUM -> CornerRadius.MEDIUM
    }

/**
 * Maps the icon string to an [IconName] by enum name. Returns null — and the
 * icon is skipped — for a name that is not in the SDK's set.
 */
private fun String.toIconName(): IconName? =
    try {
      // trim and uppercase let a name with surrounding spaces or lowercase letters match its
      // upper-case constant. Kotlin's uppercase is locale-invariant, so the result does not depend
      // on the device language.
      IconName.valueOf(trim().uppercase())
    } catch (e: IllegalArgumentException) {
      // valueOf throws IllegalArgumentException for an unknown name. Catching it turns that into
      // null, so a Button gets no icon and an Icon node is dropped.
      null
    }
