package jp.talvoza.org

/** 解釈しきれない行は素の段落として保持。 */
data class OrgParagraph(val lines: List<String>) : OrgNode
