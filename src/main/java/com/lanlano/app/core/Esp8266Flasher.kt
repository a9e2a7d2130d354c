/*
 * Flashes an ESP8266 image through the chip's ROM bootloader, then reads the board's boot output.
 * connect must run first: it toggles DTR/RTS to reset the chip into the loader and repeats the
 * sync command until a reply frame arrives. writeFlash checks the image and sends a begin command
 * sized by eraseSize. It then sends each 1024-byte block as a data command with its XOR checksum,
 * retrying a block up to three times. Reads share buf and the pending queue, so bytes left over
 * after one frame feed the next command unless drain or bootLog clears them.
 */
package com.lanlano.app.core

import java.io.ByteArrayOutputStream

/**
 * Talks the ROM bootloader protocol over a [SerialIo]: resets the chip into the loader
 * with DTR/RTS, then sends SLIP-framed commands to write the image.
 */
class Esp8266Flasher(
    private val io: SerialIo,
    private val log: (String) -> Unit = {},
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    // Bytes already read from io but not yet consumed by readFrame; they carry over from one
    // command to the next.
    private val pending = ArrayDeque<Byte>()
    private val buf = ByteArray(4096)

    // Wraps the packet in 0xC0 delimiters and escapes 0xC0 as DB DC and 0xDB as DB DD, so no data
    // byte can end the frame; for example, [C0, 01] becomes C0 DB DC 01 C0.
    private fun slip(packet: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(packet.size + 8)
        out.write(0xC0)
        for (b in packet) when (b.toInt() and 0xFF) {
            0xC0 -> { out.write(0xDB); out.write(0xDC) }
            0xDB -> { out.write(0xDB); out.write(0xDD) }
            else -> out.write(b.toInt())
        }
        out.write(0xC0)
        return out.toByteArray()
    }

    private fun nextByte(deadline: Long): Int? {
        while (pending.isEmpty()) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            // Each read waits at most 200 ms so the deadline is rechecked often; a read that
            // returns zero bytes just loops again.
            val n = io.read(buf, left.coerceAtMost(200).toInt())
            for (i in 0 until n) pending.addLast(buf[i])
        }
        return pending.removeFirst().toInt() and 0xFF
    }

    /** One SLIP-framed packet, or null on timeout. */
    private fun readFrame(deadline: Long): ByteArray? {
        // Discards everything up to the first 0xC0 delimiter.
        while ((nextByte(deadline) ?: return null) != 0xC0) { }
        val out = ByteArrayOutputStream()
        while (true) {
            val b = nextByte(deadline) ?: return null
            when (b) {
                // Two delimiters in a row give an empty frame, which is skipped rather than
                // returned.
                0xC0 -> if (out.size() != 0) return out.toByteArray()
                // An unknown escape byte, or a timeout right after 0xDB, drops the whole frame and
                // returns null.
                0xDB -> when (nextByte(deadline)) {
                    0xDC -> out.write(0xC0)
                    0xDD -> out.write(0xDB)
                    else -> return null
                }
                else -> out.write(b)
            }
        }
    }

    private fun drain(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        // Throws away whatever arrives during the given time and also empties pending.
        while (System.currentTimeMillis() < deadline) io.read(buf, 50)
        pending.clear()
    }

    /** One bootloader command round trip; the reply body after the 8-byte header. */
    private fun command(op: Int, data: ByteArray, checksum: Int = 0, timeoutMs: Long = 3000): ByteArray {
        // Request layout: direction 0, opcode, little-endian data length, little-endian checksum,
        // then the data.
        val p = ByteArray(8 + data.size)
        p[0] = 0
        p[1] = op.toByte()
        p.le16(2, data.size)
        p.le32(4, checksum)
        data.copyInto(p, 8)
        io.write(slip(p))
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val r = readFrame(deadline)
                ?: throw FlashException("No answer from the ESP bootloader (command 0x%02X).".format(op))
            // Response: direction 0x01, command echo, size(2), value(4), body.
            if (r.size < 8 || r[0].toInt() != 1 || (r[1].toInt() and 0xFF) != op) continue
            // Frames that are not replies to this opcode are skipped; the original deadline still
            // bounds how long this loop runs.
            val size = (r[2].toInt() and 0xFF) or ((r[3].toInt() and 0xFF) shl 8)
            val body = r.copyOfRange(8, r.size)
            // The last two bytes of the sized body hold status and error, and a nonzero status
            // throws: with size 2, body [1, 5] fails with error 0x05. Bodies shorter than size, or
            // with size under 2, are returned unchecked.
            if (size >= 2 && body.size >= size) {
                val status = body[size - 2].toInt() and 0xFF
                val error = body[size - 1].toInt() and 0xFF
                if (status != 0) {
                    throw FlashException(
                        "The ESP bootloader rejected command 0x%02X (error 0x%02X).".format(op, error),
                    )
                }
            }
            return body
        }
    }

    // Pulses reset with DTR/RTS so that the chip leaves reset with GPIO0 held low,
    // which starts the ROM bootloader.
    private fun enterBootloader() {
        io.setDtr(false)
        io.setRts(true)
        sleep(100)
        io.setDtr(true)
        io.setRts(false)
        sleep(50)
        io.setDtr(false)
    }

    // Uses the same RTS pulse as enterBootloader, but DTR stays false the whole time.
    fun hardReset() {
        io.setDtr(false)
        io.setRts(true)
        sleep(100)
        io.setRts(false)
    }

    /** Reset into the ROM loader and sync, with retries. */
    fun connect(attempts: Int = 5) {
        // The sync payload is four fixed bytes followed by 32 bytes of 0x55.
        val syncData = byteArrayOf(0x07, 0x07, 0x12, 0x20) + ByteArray(32) { 0x55 }
        for (attempt in 0 until attempts) {
            log("Resetting the board into flash mode (try ${attempt + 1} of $attempts)")
            enterBootloader()
            drain(100)
            // Each reset gets up to 7 sync tries with a 120 ms timeout each, so 5 attempts allow
            // at most 35 syncs; the first answer returns.
            repeat(7) {
                try {
                    command(0x08, syncData, timeoutMs = 120)
                    drain(150) // extra sync replies
                    log("Bootloader answered")
                    return
                } catch (_: FlashException) { /* try again */ }
            }
        }
        throw FlashException(
            "Could not talk to the ESP bootloader. Check the cable, or hold D3 to G, press " +
                "the reset button, release D3, and try again.",
        )
    }

    fun writeFlash(image: ByteArray, onProgress: (fraction: Float) -> Unit) {
        checkImage(image)
        // Rounds up, so a 2500-byte image needs 3 blocks.
        val blocks = (image.size + BLOCK - 1) / BLOCK
        val erase = eraseSize(0, image.size)
        log("Erasing ${erase / 1024} KB")
        val begin = ByteArray(16)
        begin.le32(0, erase)
        begin.le32(4, blocks)
        begin.le32(8, BLOCK)
        begin.le32(12, 0)
        // The timeout grows with the erase size: 5 s plus 60 s per MB, so a 1 MB erase gets 65 000
        // ms.
        command(0x02, begin, timeoutMs = 5000 + erase * 30_000L / (1024 * 1024) * 2)

        log("Writing ${image.size / 1024} KB in $blocks blocks")
        for (seq in 0 until blocks) {
            // The last block is padded with 0xFF so every block is BLOCK bytes long; the checksum
            // covers the padding too.
            val block = ByteArray(BLOCK) { 0xFF.toByte() }
            val from = seq * BLOCK
            image.copyInto(block, 0, from, minOf(from + BLOCK, image.size))
            // Payload: block length, sequence number, 8 zero bytes, then the block.
            val data = ByteArray(16 + BLOCK)
            data.le32(0, BLOCK)
            data.le32(4, seq)
            block.copyInto(data, 16)
            var tries = 0
            while (true) {
                try {
                    command(0x03, data, checksum(block))
                    break
                } catch (e: FlashException) {
                    if (++tries >= 3) throw FlashException("Writing block ${seq + 1} of $blocks failed: ${e.message}")
                    // Clears stale reply bytes before the same block is sent again.
                    drain(100)
                }
            }
            onProgress((seq + 1).toFloat() / blocks)
        }
        // End command; a failure or no answer is ignored because every block was already accepted.
        try { command(0x04, byteArrayOf(1, 0, 0, 0), timeoutMs = 1000) } catch (_: FlashException) { }
        log("All $blocks blocks accepted by the bootloader")
    }

    /** Reset the board and read what it prints, until the firmware's banner line and
     *  hotspot line have both arrived (or [ms] runs out). */
    fun bootLog(ms: Long): String {
        // Drops bytes left from the loader; bootLog reads io directly and never uses pending.
        pending.clear()
        hardReset()
        val out = StringBuilder()
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            val n = io.read(buf, 200)
            // Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
            for (i in 0 until n) out.append((buf[i].toInt() and 0xFF).toChar())
            val banner = out.indexOf(BANNER)
            val hotspot = out.indexOf("Hotspot:")
            // Stops early only once both marker lines are complete, meaning a newline follows each
            // one.
            if (banner >= 0 && out.indexOf("\n", banner) >= 0 &&
                hotspot >= 0 && out.indexOf("\n", hotspot) >= 0
            ) break
        }
        return out.toString()
    }

    companion object {
        const val BANNER = "Lanlano firmware"
        const val BLOCK = 1024

        fun checkImage(image: ByteArray) {
            // Requires at least one full block and a first byte of 0xE9.
            if (image.size < BLOCK || (image[0].toInt() and 0xFF) != 0xE9) {
                throw FlashException("This is not an ESP8266 firmware image.")
            }
            if (image.size > 1024 * 1024) throw FlashException("Firmware image is too large.")
        }

        /**
         * XORs every byte into a seed of 0xEF, so empty input returns 0xEF.
         */
        fun checksum(data: ByteArray): Int {
            var c = 0xEF
            for (b in data) c = c xor (b.toInt() and 0xFF)
            return c
        }

        /**
         * Counts 4096-byte sectors, where head is the number of sectors left before the next
         * 16-sector boundary. Offset 0 and size 100000 give total 25 and head 16; since 25 < 32,
         * count is 13, which returns 53248.
         */
        fun eraseSize(offset: Int, size: Int): Int {
            val sectorSize = 4096
            val sectorsPerBlock = 16
            val total = (size + sectorSize - 1) / sectorSize
            val start = offset / sectorSize
            var head = sectorsPerBlock - start % sectorsPerBlock
            if (total < head) head = total
            val count = if (total < head * 2) (total + 1) / 2 else total - head
            return count * sectorSize
        }

        /**
         * Returns the non-space text between "Lanlano firmware " and a comma, or null if that text
         * is absent.
         */
        fun bannerVersion(log: String): String? =
            Regex("$BANNER (\\S+),").find(log)?.groupValues?.get(1)

        fun hotspotName(log: String): String? =
            Regex("Hotspot: (\\S+)").find(log)?.groupValues?.get(1)

        /**
         * Writes low byte first; any bits above the field width are dropped.
         */
        private fun ByteArray.le16(at: Int, v: Int) {
            this[at] = v.toByte(); this[at + 1] = (v shr 8).toByte()
        }

        private fun ByteArray.le32(at: Int, v: Int) {
            for (i in 0 until 4) this[at + i] = (v shr (8 * i)).toByte()
        }
    }
}
