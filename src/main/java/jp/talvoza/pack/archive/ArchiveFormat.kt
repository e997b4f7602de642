/*
 * Enumerates archive formats, and only one, KZIP, is defined.
 */
package jp.talvoza.pack.archive

enum class ArchiveFormat { KZIP }
