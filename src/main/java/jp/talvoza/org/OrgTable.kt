/*
 * Holds a table as rows of cell strings, each row a list of cells.
 */
package jp.talvoza.org

data class OrgTable(val rows: List<List<String>>) : OrgNode
