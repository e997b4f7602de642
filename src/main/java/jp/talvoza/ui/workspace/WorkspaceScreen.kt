/*
 * Shows the workspace's rooms as a radio list, the members of the current room and an invite QR
 * card, plus a dialog for creating or joining a room. The view model supplies rooms,
 * currentRoomId, membersUi() and invitePayload(), and it receives selectRoom, createRoom and
 * joinByPayload calls. A local showAddRoom flag opens and closes the dialog. Creating a room
 * closes the dialog, while joining keeps it open and shows any returned message.
 */
package jp.talvoza.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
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

/**
 * Workspace のルーム一覧と現在ルームのメンバーを表示する画面。
 */
@Composable
public fun WorkspaceScreen(
    viewModel: WorkspaceViewModel = remember { WorkspaceViewModel() },
) {
    // This is local UI state, not view-model state, so it survives recomposition but starts false
    // again whenever the screen re-enters composition.
    var showAddRoom by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Workspace", fontSize = 17.sp)
        Text("rooms", modifier = Modifier.padding(top = 8.dp), fontSize = 14.sp)
        for (room in viewModel.rooms) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The button is checked when the room id's value equals currentRoomId. If no room
                // matches, no button is checked.
                RadioButton(
                    selected = room.id.value == viewModel.currentRoomId,
                    onClick = { viewModel.selectRoom(room.id.value) },
                )
                // For example, a room named "Dev" with id "r1" that is current is labelled "Dev
                // (r1) — current".
                Text(
                    room.settings.name + " (" + room.id.value + ")" +
                        (if (room.id.value == viewModel.currentRoomId) " — current" else ""),
                    fontSize = 12.sp,
                )
            }
        }
        TextButton(
            onClick = { showAddRoom = true },
            content = { Text("+ create / join a room", fontSize = 12.sp) },
        )
        Text("current room members", modifier = Modifier.padding(top = 8.dp), fontSize = 14.sp)
        // Members are read from membersUi() on each recomposition, so they follow whatever room
        // the view model currently treats as current.
        for (member in viewModel.membersUi()) {
            Text(member.displayName + " — " + member.role, fontSize = 12.sp)
        }
        // 招待ペイロードの QR カード
        // Remembered per room, so the token and expiry don't change on each recomposition.
        val invite = remember(viewModel.currentRoomId) { viewModel.invitePayload("ws://192.168.2.114:8091/ws") }
        WorkspaceQrInviteCard(invite)
    }
    // onCreate hides the dialog, but onJoin only passes back the view model's result, which
    // AddRoomDialog shows as an error if it is non-null.
    if (showAddRoom) {
        AddRoomDialog(
            onCreate = { name ->
                viewModel.createRoom(name)
                showAddRoom = false
            },
            onJoin = { payload ->
                viewModel.joinByPayload(payload)
            },
            onDismiss = { showAddRoom = false },
        )
    }
}

/**
 * ルームの新規作成、または招待ペイロードによる参加を行うダイアログ。
 * 参加時は [onJoin] の戻り値をエラーメッセージとして表示する。
 */
@Composable
private fun AddRoomDialog(
    onCreate: (String) -> Unit,
    onJoin: (String) -> String?,
    onDismiss: () -> Unit,
) {
    // These fields are remembered inside the dialog, so they start empty each time showAddRoom
    // turns true and the dialog is composed again.
    var name by remember { mutableStateOf("") }
    var payload by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The confirm slot only dismisses the dialog. Creating and joining happen through the buttons
    // in the text content.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = { Text(text = "close", fontSize = 12.sp) })
        },
        title = { Text(text = "add a room", fontSize = 13.sp) },
        text = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("create a new room", fontSize = 12.sp)
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(text = "room name", fontSize = 12.sp) },
                )
                // The button is enabled only when the name has a non-whitespace character, but the
                // name is passed as typed, so "  Dev " reaches onCreate untrimmed.
                TextButton(
                    onClick = { onCreate(name) },
                    enabled = name.isNotBlank(),
                    content = { Text(text = "create", fontSize = 12.sp) },
                )
                Text(
                    "or join by invite payload",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 12.sp,
                )
                OutlinedTextField(
                    value = payload,
                    onValueChange = { payload = it },
                    label = { Text(text = "invite payload", fontSize = 12.sp) },
                )
                // Copying the delegated state into a val lets Kotlin smart-cast it to non-null for
                // the Text below.
                val currentError = error
                if (currentError != null) {
                    Text(
                        currentError,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colors.error,
                        fontSize = 12.sp,
                    )
                }
                // Join is enabled only when the payload starts with "FSMP1", and that match is
                // case-sensitive. Each press replaces error with onJoin's result, so a null result
                // clears the shown message.
                TextButton(
                    onClick = { error = onJoin(payload) },
                    enabled = payload.startsWith("FSMP1"),
                    content = { Text(text = "join", fontSize = 12.sp) },
                )
            }
        },
    )
}
