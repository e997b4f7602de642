/*
 * Renders an in-memory org document back to text: header lines come first, then each top-level
 * node in order, with headings recursing into their children so nested content follows its heading
 * line.
 */
package jp.talvoza.org

class OrgSubsetWriter {
    /**
     * Returns text ending in exactly one newline, and an empty document yields a lone newline.
     */
    fun write(doc: OrgDocument): String {
        val sb = StringBuilder()
        if (doc.headerLines.isNotEmpty()) {
            doc.headerLines.forEach { sb.appendLine(it) }
        }
        doc.nodes.forEach { writeNode(sb, it, depth = 0) }
        // Normalize trailing newline
        return sb.toString().trimEnd('\n') + "\n"
    }

    private fun writeNode(sb: StringBuilder, node: OrgNode, depth: Int) {
        when (node) {
            is OrgHeading -> {
                val stars = "*".repeat(node.level)
                // Tags a and b become " :a:b:" after the title, and no tags add nothing.
                val tags = if (node.tags.isEmpty()) "" else " :" + node.tags.joinToString(":") + ":"
                sb.append(stars).append(' ').append(node.title).append(tags).appendLine()
                node.children.forEach { writeNode(sb, it, depth + 1) }
            }
            is OrgPlanning -> {
                val kw = node.kind.name
                sb.append(kw).append(": <").append(node.dateIso).append(">").appendLine()
            }
            is OrgPropertyDrawer -> {
                // Drawer lines are indented two spaces.
                sb.appendLine("  :PROPERTIES:")
                node.properties.forEach { (k, v) ->
                    sb.append("  :").append(k).append(": ").appendLine(v)
                }
                sb.appendLine("  :END:")
            }
            is OrgTable -> {
                // A row with cells a and b prints as "| a | b |".
                node.rows.forEach { row ->
                    sb.append("| ")
                    sb.append(row.joinToString(" | "))
                    sb.append(" |")
                    sb.appendLine()
                }
            }
            is OrgParagraph -> node.lines.forEach { sb.appendLine(it) }
        }
    }
}
