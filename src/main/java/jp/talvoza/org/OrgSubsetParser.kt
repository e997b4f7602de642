/*
 * Turns Org text into an OrgDocument in a single forward pass over its lines. Each helper takes a
 * start index and returns its node together with the index just past the lines it used. parse
 * keeps the lines before the first "* " line as header and hands star lines to parseHeading.
 * parseHeading recurses for deeper stars and stops at a star line of equal or lower level. Inside
 * a heading, parseBodyNode reads planning lines, property drawers and tables. Other text becomes
 * paragraphs, which end where a star line or a structural line begins.
 */
package jp.talvoza.org

/**
 * Org サブセットパーサ（行指向）。
 *
 * ヘッダー行は OrgDocument.headerLines として保持し、捨てない。
 */
class OrgSubsetParser {
    fun parse(text: String): OrgDocument {
        // CRLF is folded to LF before splitting, so no line keeps a carriage return. A trailing
        // newline leaves one empty last line.
        val src = text.replace("\r\n", "\n").split('\n')
        val header = mutableListOf<String>()
        val nodes = mutableListOf<OrgNode>()
        var i = 0
        var inHeader = true

        while (i < src.size) {
            val line = src[i]

            // 最初の見出しより前の行はヘッダー（先頭の空行は捨てる）
            if (inHeader && !line.startsWith("* ")) {
                if (line.isNotBlank() || header.isNotEmpty()) header += line
                i++
                continue
            }
            inHeader = false

            when {
                line.startsWith('*') -> {
                    val (heading, next) = parseHeading(src, i)
                    nodes += heading
                    i = next
                }
                else -> {
                    val (node, consumed) = parseBodyNode(src, i)
                    if (node != null) nodes += node
                    // When parseBodyNode returns null with consumed equal to i, maxOf still moves
                    // one line forward, so the loop cannot stall.
                    i = maxOf(consumed, i + 1)
                }
            }
        }
        return OrgDocument(header.toList(), nodes)
    }

    /** 行頭の構造行（計画・プロパティ・表）をノードとして読む。該当しなければ null。 */
    private fun parseBodyNode(
        src: List<String>,
        start: Int,
    ): Pair<OrgNode?, Int> {
        val line = src[start].trim()
        return when {
            PLANNING_RX.matches(line) -> parsePlanning(line) to (start + 1)
            line == PROPERTIES_BEGIN -> parseProperties(src, start)
            line.startsWith("|") -> parseTable(src, start)
            else -> null to start
        }
    }

    /** 連続する本文を段落にまとめる（stop が真になる行で止める）。 */
    private fun parseParagraphUntil(
        src: List<String>,
        start: Int,
        stop: (String) -> Boolean,
    ): Pair<OrgParagraph, Int> {
        val buf = mutableListOf<String>()
        var i = start
        while (i < src.size && !stop(src[i])) {
            buf += src[i]
            i++
        }
        return OrgParagraph(buf.toList()) to i
    }

    private fun parseHeading(
        src: List<String>,
        start: Int,
    ): Pair<OrgHeading, Int> {
        val line = src[start]
        // Example: "** Buy milk :home:errand:" gives level 2, tags [home, errand] and title "Buy
        // milk".
        val level = line.takeWhile { it == '*' }.length
        val rest = line.drop(level).trim()

        // タグ部: " :tag1:tag2:" を抽出
        val tagMatch = Regex("(?:^|\\s):([A-Za-z0-9_:]+):(\\s|$)").find(rest)
        val tags = tagMatch?.groupValues?.get(1)?.split(':')?.filter { it.isNotEmpty() } ?: emptyList()
        val title = rest.replace(Regex("\\s:[A-Za-z0-9_:]+:"), "").trim()

        val children = mutableListOf<OrgNode>()
        var i = start + 1
        // Lines with more stars are parsed as child headings. A star line with as many or fewer
        // stars ends this heading and is left for the caller.
        while (i < src.size && !endsHeading(src[i], level)) {
            when {
                src[i].startsWith('*') -> {
                    val (child, next) = parseHeading(src, i)
                    children += child
                    i = next
                }
                else -> {
                    val (node, consumed) = parseBodyNode(src, i)
                    if (node != null) {
                        children += node
                        i = consumed
                    } else {
                        // The stop test is false on this first line, because it is neither a star
                        // line nor structural. So each paragraph holds at least one line and i
                        // always advances.
                        val (para, next) =
                            parseParagraphUntil(src, i) { nextLine ->
                                nextLine.startsWith('*') || startsStructural(nextLine)
                            }
                        children += para
                        i = next
                    }
                }
            }
        }
        return OrgHeading(level, title, tags, children) to i
    }

    private fun endsHeading(
        line: String,
        level: Int,
    ): Boolean {
        if (!line.startsWith("*")) return false
        val l = line.takeWhile { it == '*' }.length
        return l <= level
    }

    /**
     * These are the same checks that parseBodyNode makes, so a paragraph stops exactly where a
     * structured node would start.
     */
    private fun startsStructural(line: String): Boolean =
        PLANNING_RX.matches(line.trim()) ||
            line.trim() == PROPERTIES_BEGIN ||
            line.trim().startsWith("|")

    private fun parseProperties(
        src: List<String>,
        start: Int,
    ): Pair<OrgPropertyDrawer, Int> {
        val props = linkedMapOf<String, String>()
        var i = start + 1
        while (i < src.size && src[i].trim() != PROPERTIES_END) {
            // Lines that do not match are ignored. A repeated key keeps its first position in the
            // map but takes the last value.
            PROPERTY_RX.matchEntire(src[i].trim())?.let { m ->
                props[m.groupValues[1]] = m.groupValues[2]
            }
            i++
        }
        // The +1 skips the :END: line. Without an :END: line, the rest of the input is consumed
        // and src.size + 1 is returned, which still ends the callers' loops.
        return OrgPropertyDrawer(props) to (i + 1)
    }

    private fun parseTable(
        src: List<String>,
        start: Int,
    ): Pair<OrgTable, Int> {
        val rows = mutableListOf<List<String>>()
        var i = start
        while (i < src.size && src[i].trim().startsWith("|")) {
            val line = src[i].trim()
            // Separator rows starting with |- are skipped. For a cell row, the outer pipes are
            // trimmed first, so "| a || c |" becomes [a, "", c].
            if (!line.startsWith("|-")) {
                // 罫線行は読み飛ばし、セル行のみ採用
                rows += line.trim('|').split('|').map { it.trim() }
            }
            i++
        }
        return OrgTable(rows) to i
    }

    private fun parsePlanning(line: String): OrgPlanning {
        // PLANNING_RX has already limited the prefix to SCHEDULED or DEADLINE, so the else branch
        // means DEADLINE.
        val kind = if (line.startsWith("SCHEDULED")) PlanningKind.SCHEDULED else PlanningKind.DEADLINE
        // Only the first <dddd-dd-dd date is kept. A timestamp without that form yields an empty
        // string.
        val date = DATE_RX.find(line)?.groupValues?.get(1).orEmpty()
        return OrgPlanning(kind, date)
    }

    companion object {
        /**
         * The whole trimmed line must be the keyword, a colon, optional spaces and a <...>
         * timestamp that ends the line.
         */
        private val PLANNING_RX = Regex("^(SCHEDULED|DEADLINE):\\s*<.*>$")
        private val DATE_RX = Regex("<(\\d{4}-\\d{2}-\\d{2})")
        private val PROPERTY_RX = Regex(":([A-Za-z0-9_-]+):\\s*(.*)$")
        private const val PROPERTIES_BEGIN = ":PROPERTIES:"
        private const val PROPERTIES_END = ":END:"
    }
}
