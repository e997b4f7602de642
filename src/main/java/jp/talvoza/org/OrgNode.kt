package jp.talvoza.org

/** パース結果のノード。不明部分は OrgParagraph にフォールバックし、本文を壊さない。 */
sealed interface OrgNode
