/*
 * Encodes DrawItem values as a 4-byte Int tag followed by the variant's fields. Tag 1 is Text with
 * x, y, color and a string, and tag 2 is Rect with x, y, w, h and color. read, write and
 * allocationSize share this numbering and field order, and read throws a RuntimeException for any
 * other tag.
 */
package com.zennelor.glasses.core

import java.nio.ByteBuffer

public object FfiConverterTypeDrawItem: FfiConverterRustBuffer<DrawItem> {
    override fun read(buf: ByteBuffer): DrawItem {
        return when(buf.getInt()) {
            // Tag 1 reads three unsigned ints, x, y and color, and then the text string. Color
            // comes before the text, so write must keep that order.
            1 -> DrawItem.Text(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterString.read(buf),
                )
            // Tag 2 reads five unsigned ints in the order x, y, w, h, color. All five use one
            // converter, so a reordering on one side would not fail and would only swap values,
            // for example reading the width as the height.
            2 -> DrawItem.Rect(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For Rect, the size is the 4 tag bytes plus five UInt sizes. For Text, it is the 4 tag bytes
     * plus three UInt sizes plus the string converter's size for the text.
     */
    override fun allocationSize(value: DrawItem): ULong {
        return when(value) {
            is DrawItem.Text -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUInt.allocationSize(value.x)
                    + FfiConverterUInt.allocationSize(value.y)
                    + FfiConverterUInt.allocationSize(value.color)
                    + FfiConverterString.allocationSize(value.text)
                )
            }
            is DrawItem.Rect -> {
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                (
                    4UL
                    + FfiConverterUInt.allocationSize(value.x)
                    + FfiConverterUInt.allocationSize(value.y)
                    + FfiConverterUInt.allocationSize(value.w)
                    + FfiConverterUInt.allocationSize(value.h)
                    + FfiConverterUInt.allocationSize(value.color)
                )
            }
        }
    }

    override fun write(value: DrawItem, buf: ByteBuffer) {
        when(value) {
            is DrawItem.Text -> {
                // The Text branch writes tag 1, then x, y, color and text, the sequence tag 1
                // decodes in read.
                buf.putInt(1)
                FfiConverterUInt.write(value.x, buf)
                FfiConverterUInt.write(value.y, buf)
                FfiConverterUInt.write(value.color, buf)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is DrawItem.Rect -> {
                // The Rect branch writes tag 2, then x, y, w, h and color, the same sequence tag 2
                // decodes in read.
                buf.putInt(2)
                FfiConverterUInt.write(value.x, buf)
                FfiConverterUInt.write(value.y, buf)
                FfiConverterUInt.write(value.w, buf)
                FfiConverterUInt.write(value.h, buf)
                FfiConverterUInt.write(value.color, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which is required */ }
    }


}
