package jp.talvoza.ui.notification

/**
 * The JVM target backs the expected factory with the single tray-based object.
 */
internal fun defaultNotifier(): Notifier = SystemTrayNotifier
