/*
 * Shows desktop messages through a short-lived tray icon. Once tray support is confirmed, each
 * notify call queues work on the AWT event thread that adds a new icon, shows the balloon and
 * starts a thread that removes the icon five seconds later.
 */
package jp.talvoza.ui.notification

import java.awt.Color
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

internal object SystemTrayNotifier : Notifier {
    /**
     * Probed once, on first use; any exception counts as unavailable.
     */
    private val available: Boolean by lazy {
        runCatching {
            !GraphicsEnvironment.isHeadless() && SystemTray.isSupported()
        }.getOrDefault(false)
    }

    override fun notify(
        title: String,
        message: String,
    ) {
        // Without tray support the call does nothing.
        if (!available) return
        EventQueue.invokeLater {
            // Any failure inside is caught and discarded, so notify never reports an error.
            runCatching {
                val tray = SystemTray.getSystemTray()
                val icon = TrayIcon(defaultImage(), "kukuri TalvoZa")
                tray.add(icon)
                icon.displayMessage(title, message, TrayIcon.MessageType.INFO)
                // Remove the tray icon again once the message has been shown for a while
                Thread {
                    Thread.sleep(5_000)
                    tray.remove(icon)
                }.apply {
                    // Daemon status keeps a pending removal from holding the JVM open.
                    isDaemon = true
                    start()
                }
            }
        }
    }

    private fun defaultImage(): BufferedImage {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = Color(0x15, 0x65, 0xC0)
        graphics.fillOval(0, 0, 16, 16)
        graphics.dispose()
        return image
    }
}
