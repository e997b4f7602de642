/*
 * Roles a workspace member can hold; their ordinal order follows declaration, with OWNER first.
 */
package jp.talvoza.domain.workspace

enum class WorkspaceRole { OWNER, ADMIN, MEMBER, VIEWER }
