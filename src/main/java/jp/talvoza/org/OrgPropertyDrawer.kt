/*
 * Key-value pairs read from one :PROPERTIES: to :END: block.
 */
package jp.talvoza.org

data class OrgPropertyDrawer(val properties: Map<String, String>) : OrgNode
