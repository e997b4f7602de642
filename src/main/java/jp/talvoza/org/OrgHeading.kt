/*
 * One heading: star count, title, tags and nested child nodes.
 */
package jp.talvoza.org

data class OrgHeading(
    val level: Int,
    val title: String,
    val tags: List<String> = emptyList(),
    val children: List<OrgNode> = emptyList(),
) : OrgNode
