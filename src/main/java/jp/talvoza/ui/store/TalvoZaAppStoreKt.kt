@file:JvmName("TalvoZaAppStoreKt")

package jp.talvoza.ui.store

import kotlin.time.Clock

/**
 * キャプチャ時刻の既定値として、現在時刻を UTC エポックミリ秒で返す。
 */
internal fun defaultCapturedAtMs(): Long = Clock.System.now().toEpochMilliseconds()
