/*
 * Workspace id type, the key of InMemoryWorkspaceRepository's map.
 */
package jp.talvoza.domain.identity

data class WorkspaceId(val value: String)
