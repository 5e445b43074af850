// Backend stand-in (see Backend.kt): the endpoints of the record area. Each camera's recordings
// (table "records", merged on request) and movement events (table "events"); and the recording
// store of a camera device, which answers a range with a small MP4 made at request time (a
// 16x16 H.264 picture every 10 s of the range, whose grey level follows the time of day).
package br.tv.cdn.nvr.stub

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.LocalDateTime
import java.time.ZoneOffset

object RecordRoutes {
    fun register() {
        Backend.route("GET", "/api/nvr-edge/v1/devices/camera_records/(\\d+)/merged") { req ->
            Backend.user(req)
            Backend.ok(merged(req.group(1)))
        }
        Backend.route("GET", "/api/nvr-edge/v1/devices/camera_events/(\\d+)") { req ->
            Backend.user(req)
            Backend.ok(Backend.rows("events").filter { it["camera_id"]?.asString == req.group(1) }
                .sortedBy { it["start"].asString })
        }
        // A device's MP4 export of a camera's range (epoch seconds); the token travels as ?t=.
        Backend.route("GET", "/api/nvr-edge/v1/devices/(\\d+)/mp4_export") { req ->
            if (Backend.tokenUser(req.query["t"]) == null) throw HttpError(401, "Could not validate credentials")
            val cameraId = req.query["camera_id"] ?: throw HttpError(422, "camera_id is required")
            val start = req.query["start"]?.toLongOrNull() ?: throw HttpError(422, "start is required")
            val end = req.query["end"]?.toLongOrNull() ?: throw HttpError(422, "end is required")
            val camera = Backend.find("cameras", cameraId)
            if (camera != null && camera["device_id"]?.asString != req.group(1)) throw HttpError(404, "Camera not on this device")
            if (end <= start) throw HttpError(422, "end must come after start")
            if (merged(cameraId).none { epoch(it["start"].asString) <= start && end <= epoch(it["end"].asString) }) {
                throw HttpError(404, "No recording in this range")
            }
            Reply(200, Mp4Clip.build(start, end), "video/mp4")
        }
    }

    private fun epoch(time: String): Long = LocalDateTime.parse(time.removeSuffix("Z")).toEpochSecond(ZoneOffset.UTC)

    /** A camera's records by start, touching or overlapping ones joined into one range. */
    fun merged(cameraId: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        Backend.rows("records").filter { it["camera_id"]?.asString == cameraId }
            .sortedBy { epoch(it["start"].asString) }.forEach { r ->
                val last = out.lastOrNull()
                if (last != null && epoch(r["start"].asString) <= epoch(last["end"].asString)) {
                    if (epoch(r["end"].asString) > epoch(last["end"].asString)) last.addProperty("end", r["end"].asString)
                } else {
                    out += r.deepCopy()
                }
            }
        return out
    }
}

/** A playable MP4 (H.264 baseline, I_PCM pictures) lasting from start to end. */
object Mp4Clip {
    private const val STEP = 10L // seconds each picture lasts

    fun build(start: Long, end: Long): ByteArray {
        val seconds = end - start
        val count = ((seconds + STEP - 1) / STEP).toInt()
        val samples = (0 until count).map { picture(it, start + it * STEP) }
        val durations = (0 until count).map { if (it < count - 1) STEP * 1000 else (seconds - STEP * (count - 1)) * 1000 }
        val ftyp = box("ftyp", "isom".toByteArray(), int(512), "isomiso2avc1mp41".toByteArray())
        fun moov(mdatStart: Int) = moov(seconds * 1000, samples, durations, mdatStart)
        val offset = ftyp.size + moov(0).size + 8
        val mdat = box("mdat", *samples.toTypedArray())
        return ftyp + moov(offset) + mdat
    }

    private fun moov(durationMs: Long, samples: List<ByteArray>, durations: List<Long>, mdatStart: Int): ByteArray {
        val matrix = int(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val mvhd = full("mvhd", 0, 0, int(0, 0, 1000, durationMs.toInt(), 0x10000), short(0x100, 0), ByteArray(8), matrix, ByteArray(24), int(2))
        val tkhd = full("tkhd", 0, 3, int(0, 0, 1, 0, durationMs.toInt()), ByteArray(8), short(0, 0, 0, 0), matrix, int(16 shl 16, 16 shl 16))
        val mdhd = full("mdhd", 0, 0, int(0, 0, 1000, durationMs.toInt()), short(0x55c4, 0))
        val hdlr = full("hdlr", 0, 0, int(0), "vide".toByteArray(), ByteArray(12), "VideoHandler\u0000".toByteArray())
        val vmhd = full("vmhd", 0, 1, ByteArray(8))
        val dinf = box("dinf", full("dref", 0, 0, int(1), full("url ", 0, 1)))
        val avcC = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 10, 0xFF.toByte(), 0xE1.toByte()), short(sps.size), sps, byteArrayOf(1), short(pps.size), pps)
        val avc1 = box("avc1", ByteArray(6), short(1), ByteArray(16), short(16, 16), int(0x480000, 0x480000, 0), short(1), ByteArray(32), short(0x18, 0xFFFF), avcC)
        val stsd = full("stsd", 0, 0, int(1), avc1)
        val groups = runs(durations)
        val stts = full("stts", 0, 0, int(groups.size), *groups.map { int(it.first, it.second.toInt()) }.toTypedArray())
        val stsc = full("stsc", 0, 0, int(1, 1, samples.size, 1))
        val stsz = full("stsz", 0, 0, int(0, samples.size), *samples.map { int(it.size) }.toTypedArray())
        val stco = full("stco", 0, 0, int(1, mdatStart))
        val stbl = box("stbl", stsd, stts, stsc, stsz, stco)
        val minf = box("minf", vmhd, dinf, stbl)
        val trak = box("trak", tkhd, box("mdia", mdhd, hdlr, minf))
        return box("moov", mvhd, trak)
    }

    /** Consecutive equal durations as (count, duration). */
    private fun runs(durations: List<Long>): List<Pair<Int, Long>> {
        val out = mutableListOf<Pair<Int, Long>>()
        durations.forEach { d -> if (out.isNotEmpty() && out.last().second == d) out[out.size - 1] = out.last().first + 1 to d else out += 1 to d }
        return out
    }

    private val sps = nal(0x67) {
        u(66, 8); u(0xC0, 8); u(10, 8); ue(0); ue(0); ue(2); ue(1); u(0, 1); ue(0); ue(0); u(1, 1); u(1, 1); u(0, 1); u(0, 1)
    }
    private val pps = nal(0x68) {
        ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2); se(0); se(0); se(0); u(1, 1); u(0, 1); u(0, 1)
    }

    /** One IDR picture, length-prefixed: a single I_PCM macroblock of one grey level. */
    private fun picture(index: Int, epochSecond: Long): ByteArray {
        val grey = 16 + ((epochSecond % 86400) * 219 / 86400).toInt()
        val slice = nal(0x65) {
            ue(0); ue(7); ue(0); u(0, 4); ue(index % 2); u(0, 1); u(0, 1); se(0); ue(1)
            ue(25); align()
            repeat(256) { u(grey, 8) }
            repeat(128) { u(128, 8) }
        }
        return int(slice.size) + slice
    }

    private class Bits {
        val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun bit(b: Int) { cur = (cur shl 1) or (b and 1); if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        fun u(v: Int, len: Int) { for (i in len - 1 downTo 0) bit(v shr i) }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(0, len - 1); u(x, len) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun align() { while (n != 0) bit(0) }
    }

    /** A NAL unit: header byte, the RBSP with its stop bit, emulation prevention applied. */
    private fun nal(header: Int, body: Bits.() -> Unit): ByteArray {
        val bits = Bits().apply { body(); bit(1); align() }
        val out = ByteArrayOutputStream().apply { write(header) }
        var zeros = 0
        bits.out.toByteArray().forEach { b ->
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun int(vararg v: Number): ByteArray =
        ByteArrayOutputStream().also { b -> DataOutputStream(b).use { d -> v.forEach { d.writeInt(it.toInt()) } } }.toByteArray()

    private fun short(vararg v: Int): ByteArray =
        ByteArrayOutputStream().also { b -> DataOutputStream(b).use { d -> v.forEach { d.writeShort(it) } } }.toByteArray()

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, p -> a + p }
        return int(body.size + 8) + type.toByteArray() + body
    }

    private fun full(type: String, version: Int, flags: Int, vararg parts: ByteArray): ByteArray =
        box(type, int((version shl 24) or flags), *parts)
}
