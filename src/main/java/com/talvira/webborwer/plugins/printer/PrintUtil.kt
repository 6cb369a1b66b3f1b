package com.talvira.webborwer.plugins.printer

import android.graphics.Bitmap
import android.graphics.Color
import java.io.OutputStream
import java.nio.charset.Charset

/**
 * Writes ESC/POS commands for a 58 mm receipt printer, 32 characters a line, text in [charsetName].
 */
class PrintUtil(private val outputStream: OutputStream, charsetName: String) {

    private val charset = Charset.forName(charsetName)

    /** 0 left, 1 centre, 2 right. */
    fun printAlignment(align: Int) = write(byteArrayOf(0x1B, 0x61, align.toByte()))

    fun printText(text: String) = write((text + "\n").toByteArray(charset))

    /** Double width and height; the caller ends the line. */
    fun printLargeText(text: String) {
        write(byteArrayOf(0x1D, 0x21, 0x11))
        write(text.toByteArray(charset))
        write(byteArrayOf(0x1D, 0x21, 0x00))
    }

    fun printTwoColumn(left: String, right: String) =
        printText(left + spaces(LINE_WIDTH - width(left) - width(right)) + right)

    /** [middle] is centred on the line, [right] ends it. */
    fun printThreeColumn(left: String, middle: String, right: String) {
        val start = left + spaces((LINE_WIDTH - width(middle)) / 2 - width(left)) + middle
        printText(start + spaces(LINE_WIDTH - width(start) - width(right)) + right)
    }

    fun printDashLine() = printText("-".repeat(LINE_WIDTH))

    fun printLine() = printLine(1)

    fun printLine(lineNum: Int) = write(ByteArray(lineNum) { '\n'.code.toByte() })

    /** Prints [bitmap] as a GS v 0 raster image, one bit a pixel, dark pixels set. */
    fun printBitmap(bitmap: Bitmap) {
        val rowBytes = (bitmap.width + 7) / 8
        val data = ByteArray(rowBytes * bitmap.height)
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                    val i = y * rowBytes + x / 8
                    data[i] = (data[i].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
        }
        write(byteArrayOf(0x1D, 0x76, 0x30, 0, rowBytes.toByte(), (rowBytes shr 8).toByte(),
            bitmap.height.toByte(), (bitmap.height shr 8).toByte()))
        write(data)
    }

    private fun width(text: String) = text.toByteArray(charset).size

    private fun spaces(count: Int) = " ".repeat(maxOf(count, 1))

    private fun write(bytes: ByteArray) {
        outputStream.write(bytes)
        outputStream.flush()
    }

    companion object {
        const val LINE_WIDTH = 32
    }
}
