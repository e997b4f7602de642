/*
 * Renders an onboarding step where the user pastes a scanned invite payload and taps Join. The
 * pasted text and any error message live only in this composable's remembered state. On click, the
 * trimmed text is decoded and then checked for expiry against the system clock in epoch
 * milliseconds. On success, the payload's workspaceId is passed to onJoined. Otherwise, an error
 * is stored and shown above the button.
 */
package jp.talvoza.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.transport.qr.QrBootstrapEncoder
import kotlin.time.Clock

@Composable
fun WorkspaceJoinByQrStep(onJoined: (roomId: String) -> Unit) {
    var scanned by remember { mutableStateOf("") }
    // Null shows no message, and only a successful join clears it, so editing the text leaves an
    // old error visible.
    var error by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Join by QR", fontSize = 15.sp)
        Text("Paste the FSMP1 invite payload you scanned.", fontSize = 12.sp)
        OutlinedTextField(
            value = scanned,
            onValueChange = { scanned = it },
            modifier = Modifier.padding(vertical = 8.dp),
            label = { Text("Invite payload") },
        )
        error?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colors.error) }
        // The enabled check and decoding both use the trimmed text.
        TextButton(
            onClick = {
                val p = QrBootstrapEncoder.decode(scanned.trim())
                if (p == null) {
                    error = "invalid payload"
                } else if (p.isExpired(Clock.System.now().toEpochMilliseconds())) {
                    // Expiry is checked only after decoding succeeds, so a malformed payload
                    // reports invalid rather than expired.
                    error = "invite expired"
                } else {
                    error = null
                    // The caller receives the decoded workspaceId as its roomId argument.
                    onJoined(p.workspaceId)
                }
            },
            // Only payloads carrying the FSMP1 prefix can be submitted
            enabled = scanned.trim().startsWith("FSMP1"),
        ) { Text("Join") }
    }
}
