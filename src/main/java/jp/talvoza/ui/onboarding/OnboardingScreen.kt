/*
 * Renders a stepped onboarding flow whose state lives in OnboardingViewModel, which `remember`
 * keeps across recompositions when no view model is passed in. The screen reads step, stepCount
 * and workspaceName, and sends user input back through the view model's setters, joinRoom, back
 * and next.
 */
package jp.talvoza.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 初回オンボーディング画面。 */
@Composable
fun OnboardingScreen(viewModel: OnboardingViewModel = remember { OnboardingViewModel() }) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("Welcome to kukuri", fontSize = 20.sp)
        // Step is zero-based, so the bar counts the current step as done, and toFloat avoids
        // integer division: step 1 of 3 gives about 0.67.
        LinearProgressIndicator(
            progress = (viewModel.step + 1).toFloat() / viewModel.stepCount,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        when (viewModel.step) {
            // The name field is controlled: it shows the view model's value and writes each edit
            // back.
            0 -> WorkspaceCreateStep(viewModel.workspaceName) { viewModel.workspaceName = it }
            // `else` catches every step from 2 upward, so the capture step is last.
            1 -> WorkspaceJoinByQrStep { roomId -> viewModel.joinRoom(roomId) }
            else -> FirstCaptureStep { viewModel.firstCaptureDone = true }
        }
        Row(modifier = Modifier.padding(top = 12.dp)) {
            // Together with Next's check, the buttons only offer moves within 0 to stepCount - 1.
            // With stepCount 3, Back is off at step 0 and Next is off at step 2.
            TextButton(onClick = { viewModel.back() }, enabled = viewModel.step > 0) { Text("Back") }
            TextButton(onClick = { viewModel.next() }, enabled = viewModel.step < viewModel.stepCount - 1) {
                Text("Next")
            }
        }
    }
}
