package jp.talvoza.domain.workspace

/**
 * ワークスペース設定
 */
data class WorkspaceSettings(
    val name: String,
    val description: String = "",
    val isPublic: Boolean = false
)
