/*
 * The three categories that Boundary.type can hold.
 */
package jp.talvoza.fsmp.anchor

enum class BoundaryType { CONGESTION, WEAK_LINK, REPAIR_WAIT }
