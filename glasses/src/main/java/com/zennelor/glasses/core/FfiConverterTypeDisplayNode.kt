/*
 * Converts DisplayNode values to and from a ByteBuffer as a tagged union. write puts a 4-byte Int
 * tag from 1 to 6 for the variant and then each field through that field's own converter. read
 * switches on the tag and reads the fields back, and allocationSize adds the 4 tag bytes to the
 * sizes of the same fields. All three methods must list each variant's fields in one order with
 * the same converters, because nothing in the stream marks where one field ends and the next
 * begins.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDisplayNode: FfiConverterRustBuffer<DisplayNode> {
    override fun read(buf: ByteBuffer): DisplayNode {
        // The tag is read before any field and picks the constructor. Any value outside 1 to 6,
        // including 0, reaches the else branch and throws a RuntimeException.
        return when(buf.getInt()) {
            // Arguments are evaluated left to right, so the buffer is consumed in this order:
            // direction, main alignment, cross alignment, gap, wrap, overflow, padding,
            // background, optional onClick, then the child sequence. That order must match the
            // FlexBox branch of write.
            1 -> DisplayNode.FlexBox(
                FfiConverterTypeDirection.read(buf),
                FfiConverterTypeAlignment.read(buf),
                FfiConverterTypeAlignment.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterTypeOverflow.read(buf),
                FfiConverterTypeEdgeInsets.read(buf),
                FfiConverterTypeBackground.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterSequenceTypeDisplayNode.read(buf),
                )
            // Tag 2 reads the text string first, then style, color and alignment, as the Text
            // branch of write emits them.
            2 -> DisplayNode.Text(
                FfiConverterString.read(buf),
                FfiConverterTypeTextStyle.read(buf),
                FfiConverterTypeTextColor.read(buf),
                FfiConverterTypeAlignment.read(buf),
                )
            // Tag 3 reads the url string, then image size, corner radius and alignment.
            3 -> DisplayNode.Image(
                FfiConverterString.read(buf),
                FfiConverterTypeImageSize.read(buf),
                FfiConverterTypeCornerRadius.read(buf),
                FfiConverterTypeAlignment.read(buf),
                )
            // Tag 4 reads two strings in a row, id and then text. If the two were swapped on only
            // one side, the values would be exchanged without any error, since both use the same
            // converter.
            4 -> DisplayNode.Button(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterTypeButtonStyle.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterTypeAlignment.read(buf),
                )
            // Tag 5 reads the icon name, then its style and alignment.
            5 -> DisplayNode.Icon(
                FfiConverterString.read(buf),
                FfiConverterTypeIconStyle.read(buf),
                FfiConverterTypeAlignment.read(buf),
                )
            // Tag 6 has one string field, so a Video is encoded as the tag followed by its url.
            6 -> DisplayNode.Video(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Returns the number of bytes write produces for value, summed from each field converter's
     * allocationSize on top of 4 bytes for the tag. For a Video, the result is 4 plus the string
     * converter's size for its url. Any field added to or removed from write needs a matching term
     * here.
     */
    override fun allocationSize(value: DisplayNode): ULong {
        // This when has no else branch and is used as a value. A new DisplayNode variant therefore
        // fails to compile here until a size case is added.
        return when(value) {
            is DisplayNode.FlexBox -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterTypeDirection.allocationSize(value.direction)
                    + FfiConverterTypeAlignment.allocationSize(value.mainAlign)
                    + FfiConverterTypeAlignment.allocationSize(value.crossAlign)
                    + FfiConverterUInt.allocationSize(value.gap)
                    + FfiConverterBoolean.allocationSize(value.wrap)
                    + FfiConverterTypeOverflow.allocationSize(value.overflow)
                    + FfiConverterTypeEdgeInsets.allocationSize(value.padding)
                    + FfiConverterTypeBackground.allocationSize(value.background)
                    + FfiConverterOptionalString.allocationSize(value.onClick)
                    + FfiConverterSequenceTypeDisplayNode.allocationSize(value.children)
                )
            }
            is DisplayNode.Text -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.text)
                    + FfiConverterTypeTextStyle.allocationSize(value.style)
                    + FfiConverterTypeTextColor.allocationSize(value.color)
                    + FfiConverterTypeAlignment.allocationSize(value.align)
                )
            }
            is DisplayNode.Image -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.url)
                    + FfiConverterTypeImageSize.allocationSize(value.size)
                    + FfiConverterTypeCornerRadius.allocationSize(value.cornerRadius)
                    + FfiConverterTypeAlignment.allocationSize(value.align)
                )
            }
            is DisplayNode.Button -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.id)
                    + FfiConverterString.allocationSize(value.text)
                    + FfiConverterTypeButtonStyle.allocationSize(value.style)
                    + FfiConverterOptionalString.allocationSize(value.icon)
                    + FfiConverterTypeAlignment.allocationSize(value.align)
                )
            }
            is DisplayNode.Icon -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.name)
                    + FfiConverterTypeIconStyle.allocationSize(value.style)
                    + FfiConverterTypeAlignment.allocationSize(value.align)
                )
            }
            is DisplayNode.Video -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterString.allocationSize(value.url)
                )
            }
        }
    }

    /**
     * The tag numbers written here are the ones read switches on. Changing a number on only one
     * side makes read build the wrong variant or throw.
     */
    override fun write(value: DisplayNode, buf: ByteBuffer) {
        when(value) {
            is DisplayNode.FlexBox -> {
                // A FlexBox writes its own fields before its children, so the child sequence
                // always comes last in its encoding.
                buf.putInt(1)
                FfiConverterTypeDirection.write(value.direction, buf)
                FfiConverterTypeAlignment.write(value.mainAlign, buf)
                FfiConverterTypeAlignment.write(value.crossAlign, buf)
                FfiConverterUInt.write(value.gap, buf)
                FfiConverterBoolean.write(value.wrap, buf)
                FfiConverterTypeOverflow.write(value.overflow, buf)
                FfiConverterTypeEdgeInsets.write(value.padding, buf)
                FfiConverterTypeBackground.write(value.background, buf)
                FfiConverterOptionalString.write(value.onClick, buf)
                FfiConverterSequenceTypeDisplayNode.write(value.children, buf)
                Unit
            }
            is DisplayNode.Text -> {
                buf.putInt(2)
                FfiConverterString.write(value.text, buf)
                FfiConverterTypeTextStyle.write(value.style, buf)
                FfiConverterTypeTextColor.write(value.color, buf)
                FfiConverterTypeAlignment.write(value.align, buf)
                Unit
            }
            is DisplayNode.Image -> {
                buf.putInt(3)
                FfiConverterString.write(value.url, buf)
                FfiConverterTypeImageSize.write(value.size, buf)
                FfiConverterTypeCornerRadius.write(value.cornerRadius, buf)
                FfiConverterTypeAlignment.write(value.align, buf)
                Unit
            }
            is DisplayNode.Button -> {
                // The id is written before the text, matching the two consecutive string reads for
                // tag 4.
                buf.putInt(4)
                FfiConverterString.write(value.id, buf)
                FfiConverterString.write(value.text, buf)
                FfiConverterTypeButtonStyle.write(value.style, buf)
                FfiConverterOptionalString.write(value.icon, buf)
                FfiConverterTypeAlignment.write(value.align, buf)
                Unit
            }
            is DisplayNode.Icon -> {
                buf.putInt(5)
                FfiConverterString.write(value.name, buf)
                FfiConverterTypeIconStyle.write(value.style, buf)
                FfiConverterTypeAlignment.write(value.align, buf)
                Unit
            }
            is DisplayNode.Video -> {
                // A Video writes only its tag and url, which is 4 bytes plus the string's encoded
                // size.
                buf.putInt(6)
                FfiConverterString.write(value.url, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which is required */ }
    }


}
