/*
 * Abstracts a serial port behind byte writes, reads with a timeout and DTR/RTS line control.
 */
package com.lanlano.app.core

import java.io.IOException

interface SerialIo {
    /**
     * Writes and line changes may throw IOException, while read declares FlashException instead.
     */
    @Throws(IOException::class) fun write(data: ByteArray)
    /** Lee en [buf] esperando hasta [timeoutMs] ms. */
    @Throws(FlashException::class) fun read(buf: ByteArray, timeoutMs: Int): Int
    @Throws(IOException::class) fun setDtr(on: Boolean)
    @Throws(IOException::class) fun setRts(on: Boolean)
}
