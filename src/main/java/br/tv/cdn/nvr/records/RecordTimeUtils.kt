/*
 * parse first tries an ISO date-time with an offset and keeps that offset. Text without an offset
 * is read as local time and placed in GMT. Text that fits neither form lets the fallback's
 * exception escape.
 */
package br.tv.cdn.nvr.records

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Time helpers of the timeline: the service writes record times in GMT. */
object RecordTimeUtils {
    fun gmtZone(): ZoneId = ZoneId.of("GMT")

    /** A record's start/end: ISO with an offset, or without one (then GMT). */
    fun parse(text: String): ZonedDateTime =
        try {
            OffsetDateTime.parse(text).toZonedDateTime()
        } catch (e: Exception) {
            LocalDateTime.parse(text).atZone(gmtZone())
        }
}
