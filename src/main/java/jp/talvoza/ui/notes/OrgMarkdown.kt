package jp.talvoza.ui.notes

object OrgMarkdown {

    /**
     * Converts a simplified OrgMode text to a Markdown-ish form.
     */
    fun toMarkdown(orgText: String): String {
        // Joining with "\n" turns CRLF or CR line endings into LF.
        return orgText.lineSequence().joinToString("\n") { line ->
            when {
                line.startsWith("* ") -> "# " + line.removePrefix("* ")
                else -> line
            }
        }
    }

    /**
     * Converts a simplified Markdown text to an OrgMode-ish form.
     */
    fun toOrgMode(markdownText: String): String {
        return markdownText.lineSequence().joinToString("\n") { line ->
            when {
                line.startsWith("# ") -> "* " + line.removePrefix("# ")
                // Org writes list items with "- " too, so bullets stay list items.
                line.startsWith("- ") -> line
                else -> line
            }
        }
    }
}
