/*
 * Shows a workspace invite card with two heading lines, then either a QR drawing or a fallback
 * message, then the raw payload and a note. QrMatrixEncoder.encode runs inside remember, so the
 * payload is only re-encoded when it changes. A null result shows the too-long message instead of
 * the canvas. QrCanvas scales the matrix plus a quiet-zone border into the largest square that
 * fits, and centers it.
 */
package jp.talvoza.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.qr.QrMatrixEncoder

/**
 * Card showing a workspace invite as a QR code drawn on a Canvas.
 * The matrix is computed once and cached via [remember] keyed on [payload].
 */
@Composable
fun WorkspaceQrInviteCard(
    payload: String,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.padding(8.dp),
        elevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Workspace invite", fontSize = 14.sp)
            Text("scan to join:", fontSize = 11.sp)
            // Bit matrix is regenerated only when the payload changes.
            val matrix = remember(payload) { QrMatrixEncoder.encode(payload) }
            if (matrix == null) {
                Text("payload too long for QR", fontSize = 12.sp)
            } else {
                QrCanvas(
                    matrix = matrix,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                )
            }
            // The payload text is shown whether or not a QR was drawn.
            Text(payload, fontSize = 12.sp)
            Text("(copyable bootstrap token — expires with session)", fontSize = 10.sp)
        }
    }
}

/**
 * Render the bit matrix as filled black squares on a white background with a
 * 4-module quiet zone.
 */
@Composable
private fun QrCanvas(
    matrix: List<List<Boolean>>,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val quietZone = 4
        val total = matrix.size + quietZone * 2
        // Every module gets the same side, taken from the shorter canvas side so the square board
        // fits: a 21-module matrix gives total 29, and a 580x290 canvas gives unit 10 and drawSize
        // 290.
        val unit = minOf(size.width, size.height) / total
        val drawSize = unit * total
        // Centers the board on the wider axis: in that example originX is (580-290)/2 = 145 and
        // originY is 0.
        val originX = (size.width - drawSize) / 2f
        val originY = (size.height - drawSize) / 2f
        // White background covers the board including the quiet zone.
        drawRect(
            color = Color.White,
            topLeft = Offset(originX, originY),
            size = Size(drawSize, drawSize),
        )
        for (y in matrix.indices) {
            for (x in matrix[y].indices) {
                // Only true cells are painted. False cells stay white from the background rect,
                // and the quiet-zone offset keeps the border empty.
                if (matrix[y][x]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(
                            originX + (x + quietZone) * unit,
                            originY + (y + quietZone) * unit,
                        ),
                        size = Size(unit, unit),
                    )
                }
            }
        }
    }
}
