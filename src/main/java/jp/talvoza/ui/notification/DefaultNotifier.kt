package jp.talvoza.ui.notification

/**
 * The default notifier is the single tray-based object.
 */
internal fun defaultNotifier(): Notifier = SystemTrayNotifier
