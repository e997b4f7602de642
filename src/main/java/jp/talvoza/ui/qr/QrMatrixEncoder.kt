/*
 * Asks ZXing for a QR bit matrix and copies it into nested Boolean lists.
 */
package jp.talvoza.ui.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR code modules for a text: a square matrix indexed [y][x], true for a dark module, without the
 * quiet zone. Null when the text does not fit in a QR code.
 */
object QrMatrixEncoder {
    fun encode(text: String): List<List<Boolean>>? {
        val bits = try {
            // A requested size of 0 with margin 0 makes ZXing return one cell per module and no
            // border.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
        } catch (e: WriterException) {
            return null
        }
        // Rows are y and columns are x, so matrix[y][x] equals bits.get(x, y).
        return List(bits.height) { y -> List(bits.width) { x -> bits.get(x, y) } }
    }
}
