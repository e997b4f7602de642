/*
 * Renders one activity as a clickable card: a top row holds its title and its status name, and a
 * line below gives how many cards and tasks it has. The caller's modifier sizes or places the
 * card, and onClick runs when it is tapped, doing nothing by default.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import jp.talvoza.domain.activity.TalvoZaActivity

@Composable
fun ActivityCardView(
    activity: TalvoZaActivity,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // Padding comes before clickable in the chain, so the 8dp outer margin is not part of the tap
    // area.
    Card(
        modifier = modifier.padding(8.dp).clickable(onClick = onClick),
        elevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = activity.title,
                    modifier = Modifier.padding(end = 8.dp),
                    fontSize = 15.sp
                )
                // Shows the status's name as raw text, and the 3dp top padding lowers this 11sp
                // label beside the 15sp title.
                Text(
                    text = activity.metadata.status.name,
                    modifier = Modifier.padding(top = 3.dp),
                    fontSize = 11.sp
                )
            }
            // Only the list sizes are shown: 2 cards and 5 tasks render as "cards=2 tasks=5".
            Text(
                text = "cards=${activity.cards.size} tasks=${activity.tasks.size}",
                fontSize = 12.sp
            )
        }
    }
}
