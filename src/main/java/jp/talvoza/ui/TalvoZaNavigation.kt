package jp.talvoza.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Minimal navigation state: the current [TalvoZaRoute] plus a back stack.
 * Starts on Onboarding; the sidebar leads on from there.
 */
class TalvoZaNavigation(initial: TalvoZaRoute = TalvoZaRoute.Onboarding) {

    var current: TalvoZaRoute by mutableStateOf(initial)
        private set

    private val backStack = ArrayDeque<TalvoZaRoute>()

    fun navigate(route: TalvoZaRoute) {
        // Navigating to the route already shown does nothing, so the back stack never gains an
        // entry equal to the current route.
        if (route == current) return
        backStack.addLast(current)
        current = route
    }

    /** Returns true when there was something to go back to. */
    fun back(): Boolean {
        val previous = backStack.removeLastOrNull() ?: return false
        current = previous
        return true
    }

    fun canGoBack(): Boolean = backStack.isNotEmpty()

    /**
     * Swaps the route without pushing, so back() skips the replaced route.
     */
    fun replace(route: TalvoZaRoute) {
        current = route
    }
}
