package jp.talvoza.app.desktop

import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import jp.talvoza.app.desktop.runtime.DesktopDistributionRuntime
import jp.talvoza.di.domainModule
import jp.talvoza.ui.TalvoZaApp
import jp.talvoza.ui.runtime.TalvoZaRuntime
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin

/**
 * Compose Multiplatform Desktop entry point.
 *
 * Mounts the shared UI shell ([TalvoZaApp]) in a desktop window. Recognised arguments:
 *
 *   --peer=<id>           peer id (defaults to a time-based "desktop-" id)
 *   --signaling=<url>     signaling endpoint (defaults to ws://127.0.0.1:8091/ws)
 *   --embed-signaling     run the signaling server in-process
 *   --room=<name>         room to join (defaults to "default")
 */
public fun main(args: Array<String>) {
    // The default id keeps only the last five digits of the millisecond clock, so 1700000012345
    // gives "desktop-12345". If an option repeats, the first one wins.
    val peerId = args.firstOrNull { it.startsWith("--peer=") }?.removePrefix("--peer=")
        ?: "desktop-${System.currentTimeMillis() % 100_000}"
    val signalingUrl = args.firstOrNull { it.startsWith("--signaling=") }?.removePrefix("--signaling=")
        ?: "ws://127.0.0.1:8091/ws"
    // Only the exact flag counts. "--embed-signaling=true" does not.
    val embedSignaling = "--embed-signaling" in args
    val room = args.firstOrNull { it.startsWith("--room=") }?.removePrefix("--room=") ?: "default"

    startKoin { modules(domainModule) }
    val runtime = DesktopDistributionRuntime(peerId, signalingUrl, embedSignaling, roomId = room)

    // Start networking off the UI thread so the window below is not gated on it.
    Thread {
        // This blocks only this daemon thread, so it never holds the JVM open after the window
        // closes.
        runBlocking {
            try {
                runtime.start()
            } catch (failure: Exception) {
                // A failed start is only printed. The window below still opens.
                println("runtime start failed: $failure")
            }
        }
    }.apply { isDaemon = true }.start()

    application {
        val closeApp = remember(runtime, this) {
            {
                // The runtime is stopped before the application exits.
                runtime.stop()
                exitApplication()
            }
        }
        val state = rememberWindowState()
        Window(
            onCloseRequest = closeApp,
            state = state,
            title = "kukuri - TalvoZa ($peerId)",
        ) {
            TalvoZaApp(runtime = TalvoZaRuntime(runtime, runtime))
        }
    }
}
