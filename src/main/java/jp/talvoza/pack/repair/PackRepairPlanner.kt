/*
 * Builds a repair plan listing a hint for every hashed entry whose bytes are missing or fail
 * verification.
 */
package jp.talvoza.pack.repair

import jp.talvoza.pack.verify.PackIntegrityVerifier

object PackRepairPlanner {

    fun plan(
        entryBytes: Map<String, ByteArray>,
        entryHashes: Map<String, String>,
        repairSources: Map<String, String>,
    ): RepairPlan {
        val hints = mutableListOf<PackRepairHint>()

        // Every entry that is missing or fails its hash check needs a repair
        for ((path, expectedHash) in entryHashes) {
            val bytes = entryBytes[path]
            if (bytes == null || !PackIntegrityVerifier.verifyEntry(bytes, expectedHash)) {
                // Entries with no repair source still get a hint.
                val source = repairSources[path] ?: "unknown"
                hints.add(PackRepairHint(path, expectedHash, source))
            }
        }

        // Every hint built here has priority 0, so this stable sort keeps map order.
        hints.sortByDescending { it.priority }
        return RepairPlan(hints, hints.size)
    }
}
