/*
 * Holds the outcome of a repair per entry; success means no entry failed, and skipped entries do
 * not count.
 */
package jp.talvoza.pack.repair

data class PackRepairResult(
    val repairedEntries: List<String>,
    val failedEntries: List<String>,
    val skippedEntries: List<String> = emptyList(),
) {
    val success: Boolean get() = failedEntries.isEmpty()
    val summary: String get() = "Repaired ${repairedEntries.size}, failed ${failedEntries.size}, skipped ${skippedEntries.size}"
}
