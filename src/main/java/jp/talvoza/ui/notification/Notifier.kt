/*
 * Abstracts showing a titled message to the user; SystemTrayNotifier implements it.
 */
package jp.talvoza.ui.notification

interface Notifier {
    fun notify(title: String, message: String)
}
