package jp.talvoza.org

/** パース結果。最初の見出しより前のヘッダー行群と、トップレベルノード列。 */
data class OrgDocument(
    val headerLines: List<String>,
    val nodes: List<OrgNode>,
)
