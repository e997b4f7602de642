/*
 * Serializable version value used to order and print pack versions.
 */
package jp.talvoza.pack.model

import kotlinx.serialization.Serializable

/** Semantic version, ordered by major, then minor, then patch. */
@Serializable
data class PackVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<PackVersion> {
    /**
     * compareValuesBy stops at the first field that differs, so 1.10.0 sorts above 1.9.5 even
     * though 9 > 1 in the patch.
     */
    override fun compareTo(other: PackVersion): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        val CURRENT = PackVersion(1, 0, 0)
        val MIN_COMPATIBLE = PackVersion(1, 0, 0)
    }
}
