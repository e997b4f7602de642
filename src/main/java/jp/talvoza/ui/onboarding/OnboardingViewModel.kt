/*
 * Holds onboarding state as Compose snapshot state so the UI recomposes on change: the current
 * step, a typed workspace name or a room joined by QR, and whether a first capture is done.
 */
package jp.talvoza.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class OnboardingViewModel {
    /**
     * Stays within 0..2, because next and back stop at either end.
     */
    var step by mutableIntStateOf(0)
        private set

    var workspaceName by mutableStateOf("")
    var joinedViaQr by mutableStateOf(false)
        private set
    var joinedRoomId: String? by mutableStateOf(null)
        private set
    var firstCaptureDone by mutableStateOf(false)

    val stepCount: Int
        get() = 3

    fun joinRoom(roomId: String) {
        joinedViaQr = true
        joinedRoomId = roomId
    }

    fun next() {
        if (step < stepCount - 1) step++
    }

    fun back() {
        if (step > 0) step--
    }

    fun isStepComplete(index: Int): Boolean =
        when (index) {
            0 -> workspaceName.isNotBlank() || joinedViaQr
            1 -> joinedViaQr || workspaceName.isNotBlank()
            2 -> firstCaptureDone
            else -> false
        }

    /**
     * Step 1 is left out because its condition is the same as step 0's.
     */
    fun allComplete(): Boolean = isStepComplete(0) && isStepComplete(2)
}
