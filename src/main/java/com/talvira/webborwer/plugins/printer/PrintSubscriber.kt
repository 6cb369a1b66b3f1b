/*
 * Prints a list of entries to a Bluetooth printer as an RxJava source. On subscribe it wraps the
 * socket's output stream in PrintUtil with GBK encoding and reads the "text" list from the
 * callback's map. Each entry may set an alignment, a QR code, a label of one to three columns, a
 * dash line and a line. It emits true and completes after the last entry, or errors when "text" is
 * absent or not a list.
 */
package com.talvira.webborwer.plugins.printer

import android.bluetooth.BluetoothSocket
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.king.zxing.util.CodeUtils
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.OutputStream

class PrintSubscriber(private val socket: BluetoothSocket, private val callback: BlueCallback) : ObservableOnSubscribe<Boolean> {

    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        val outputStream: OutputStream = socket.outputStream
        val util = PrintUtil(outputStream, "GBK")
        val text = callback.map!!["text"] as? List<Map<String, Any>>
        if (text == null) {
            emitter.onError(RuntimeException("text 不能为空"))
            emitter.onComplete()
        } else {
            // Holds the alignment last sent, so the alignment command is written only when it
            // changes; -1 forces it for the first entry.
            var last = -1
            for (map in text) {
                // Any other value, including a missing "align", gives 0.
                val align = when (map["align"]) {
                    "center" -> {
                        1
                    }
                    "right" -> {
                        2
                    }
                    else -> {
                        0
                    }
                }
                if (last != align) {
                    util.printAlignment(align)
                    last = align
                }

                if (map["qrcode"] != null) {
                    val hints = HashMap<EncodeHintType, Any>()
                    hints[EncodeHintType.CHARACTER_SET] = "utf-8"
                    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
                    hints[EncodeHintType.MARGIN] = 1
                    // A 300-pixel QR image with no logo, printed before the entry's label so it
                    // sits above it.
                    val qrCode = CodeUtils.createQRCode(map["qrcode"] as String, 300, null, 0.2f, hints)
                    util.printBitmap(qrCode)
                }

                val big = map["size"] == "big"
                val label = map["label"] as? List<String>
                if (label != null && label.isNotEmpty()) {
                    // Labels with more than three items print nothing.
                    if (label.size == 1) {
                        if (big) {
                            // Only a big single label is followed by a line; a normal one is not.
                            util.printLargeText(label.first())
                            util.printLine()
                        } else {
                            util.printText(label.first())
                        }
                    } else if (label.size == 2) {
                        util.printTwoColumn(label[0], label[1])
                    } else if (label.size == 3) {
                        util.printThreeColumn(label[0], label[1], label[2])
                    }
                }
                if (map["dashLine"] == true) {
                    util.printDashLine()
                }
                if (map["line"] == true) {
                    util.printLine()
                }
            }
            // Four more lines are printed after the last entry.
            util.printLine(4)
            emitter.onNext(true)
            emitter.onComplete()
        }
    }

}
