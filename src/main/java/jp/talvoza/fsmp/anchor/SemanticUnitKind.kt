/*
 * The five kinds of content a SemanticUnit can stand for.
 */
package jp.talvoza.fsmp.anchor

enum class SemanticUnitKind { SLIDE, TABLE, GRAPH, HEADING, PACK }
