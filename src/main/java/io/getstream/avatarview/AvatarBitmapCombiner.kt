/*
 * Merges up to four bitmaps into one square image of outputSize pixels. combineBitmaps drops null
 * entries and picks a layout from how many remain. For each bitmap it gets a cropped thumbnail and
 * a destination rectangle from createSectionItem. It then draws them in list order onto a new
 * ARGB_8888 bitmap with the shared paint.
 */
package io.getstream.avatarview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.ThumbnailUtils

object AvatarBitmapCombiner {
    /**
     * Bitmap filtering smooths the downscaling of sections drawn into smaller rectangles.
     */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    fun combineBitmaps(outputSize: Int, src: List<Bitmap?>): Bitmap {
        val cloudBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(cloudBitmap)
        val rect = Rect(0, 0, outputSize, outputSize)
        val orderedBitmaps =
            src.filterNotNull()

        // One bitmap fills the square and two split it into halves. Three use two top quarters and
        // a bottom half, and four or more use quarters, so bitmaps past the fourth are ignored.
        // With none, the new bitmap is returned undrawn.
        val eachSectionBitmaps: List<AvatarItem> = when (orderedBitmaps.size) {
            0 -> emptyList()
            1 -> listOf(
                createSectionItem(orderedBitmaps[0], SectionType.FULL_CIRCLE, outputSize)
            )

            2 -> listOf(
                createSectionItem(orderedBitmaps[0], SectionType.LEFT, outputSize),
                createSectionItem(orderedBitmaps[1], SectionType.RIGHT, outputSize)
            )

            3 -> listOf(
                createSectionItem(orderedBitmaps[0], SectionType.TOP_LEFT, outputSize),
                createSectionItem(orderedBitmaps[1], SectionType.TOP_RIGHT, outputSize),
                createSectionItem(orderedBitmaps[2], SectionType.BOTTOM, outputSize)
            )

            else -> listOf(
                createSectionItem(orderedBitmaps[0], SectionType.TOP_LEFT, outputSize),
                createSectionItem(orderedBitmaps[1], SectionType.TOP_RIGHT, outputSize),
                createSectionItem(orderedBitmaps[2], SectionType.BOTTOM_LEFT, outputSize),
                createSectionItem(orderedBitmaps[3], SectionType.BOTTOM_RIGHT, outputSize)
            )
        }

        // The source rect is always outputSize square, so each crop is placed by how that square
        // maps onto its destination rect.
        eachSectionBitmaps.forEach { avatarItem ->
            canvas.drawBitmap(avatarItem.bitmap, rect, avatarItem.position, paint)
        }

        return cloudBitmap
    }

    /**
     * extractThumbnail scales and center-crops to exactly newWidth by newHeight, whatever the
     * source aspect.
     */
    fun cropBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        return ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight)
    }

    fun createSectionItem(
        bitmap: Bitmap,
        sectionType: SectionType,
        size: Int
    ): AvatarItem = when (sectionType) {
        SectionType.FULL_CIRCLE ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size, newHeight = size),
                Rect(0, 0, size, size)
            )

        SectionType.LEFT ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size / 2, newHeight = size),
                Rect(0, 0, size, size)
            )

        // With size 100, the crop is 50x100 and the 100x100 source maps 1:1 onto the rect starting
        // at x=50, so the bitmap covers x 50..100. The rest of the rect lies off the canvas. LEFT
        // works the same way from x=0.
        SectionType.RIGHT ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size / 2, newHeight = size),
                Rect(size / 2, 0, size + size / 2, size)
            )

        // For the quarter sections, a full-size crop is scaled by half into a quarter rectangle.
        SectionType.TOP_LEFT ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size, newHeight = size),
                Rect(0, 0, size / 2, size / 2)
            )

        SectionType.TOP_RIGHT ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size, newHeight = size),
                Rect(size / 2, 0, size, size / 2)
            )

        SectionType.BOTTOM_LEFT ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size, newHeight = size),
                Rect(0, size / 2, size / 2, size)
            )

        SectionType.BOTTOM_RIGHT ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size, newHeight = size),
                Rect(size / 2, size / 2, size, size)
            )

        // Like RIGHT, but vertical: with size 100, the 100x50 crop lands at y 50..100.
        SectionType.BOTTOM ->
            AvatarItem(
                cropBitmap(bitmap, newWidth = size, newHeight = size / 2),
                Rect(0, size / 2, size, size + size / 2)
            )
    }

    enum class SectionType {
        FULL_CIRCLE,
        LEFT,
        RIGHT,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    }

    data class AvatarItem(val bitmap: Bitmap, val position: Rect)
}
