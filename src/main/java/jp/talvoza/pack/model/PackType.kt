/*
 * Serializable set of four pack kinds: full, incremental, differential, bundle.
 */
package jp.talvoza.pack.model

import kotlinx.serialization.Serializable

@Serializable
enum class PackType {
    FULL,
    INCREMENTAL,
    DIFFERENTIAL,
    BUNDLE,
}
