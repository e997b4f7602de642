/*
 * Defines a fixed set of navigation destinations, each a singleton carrying a string id. The
 * companion's list gives the destinations after onboarding in a set order.
 */
package jp.talvoza.ui

/** Top-level navigation destinations. */
sealed class TalvoZaRoute(val id: String) {
    data object Onboarding : TalvoZaRoute("onboarding")
    data object Home : TalvoZaRoute("home")
    data object Notes : TalvoZaRoute("notes")
    data object Capture : TalvoZaRoute("capture")
    data object Agenda : TalvoZaRoute("agenda")
    data object Calendar : TalvoZaRoute("calendar")
    data object Experiment : TalvoZaRoute("experiment")
    data object Presentation : TalvoZaRoute("presentation")
    data object Distribution : TalvoZaRoute("distribution")
    data object Workspace : TalvoZaRoute("workspace")
    data object Config : TalvoZaRoute("config")

    companion object {
        /**
         * Onboarding is left out, so anything built from this list offers only the other ten
         * routes, in this order; the list is built once, on first access.
         */
        val all: List<TalvoZaRoute> by lazy {
            listOf(Home, Notes, Capture, Agenda, Calendar, Experiment, Presentation, Distribution, Workspace, Config)
        }
    }
}
