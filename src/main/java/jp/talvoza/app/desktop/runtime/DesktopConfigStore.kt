/*
 * Loads and saves an FsmpConfiguration in a per-user directory. The directory is created before
 * each read or write, so the shared loader and writer always find it in place.
 */
package jp.talvoza.app.desktop.runtime

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import jp.talvoza.fsmp.FsmpConfigLoader
import jp.talvoza.fsmp.FsmpConfigWriter
import jp.talvoza.fsmp.FsmpConfiguration

import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * Desktop の config 永続化。
 *
 * 保存先は `TALVOZA_CONFIG_DIR` 環境変数があればそこ、なければ `$XDG_CONFIG_HOME/talvoza/`、
 * それも無ければ `~/.config/talvoza/`。
 * 中の形式は共有の FSMP config 形式（[FsmpConfigLoader]/[FsmpConfigWriter]）。
 */
class DesktopConfigStore {

    /**
     * The directory is resolved once, when the store is built, so environment changes made later
     * do not move it.
     */
    val configDir: Path = resolveConfigDir()

    fun load(): FsmpConfiguration {
        Files.createDirectories(configDir)
        return FsmpConfigLoader.load(configDir.toOkioPath(), FileSystem.SYSTEM)
    }

    fun save(config: FsmpConfiguration) {
        Files.createDirectories(configDir)
        FsmpConfigWriter.write(config, configDir.toOkioPath(), FileSystem.SYSTEM)
    }

    fun summary(): String = configDir.toString()

    private fun resolveConfigDir(): Path {
        val override = System.getenv("TALVOZA_CONFIG_DIR")
        // A blank override counts as unset, so TALVOZA_CONFIG_DIR set to spaces falls through to
        // the XDG check.
        if (!override.isNullOrBlank()) return Paths.get(override)
        val home = System.getProperty("user.home")
        val xdg = System.getenv("XDG_CONFIG_HOME")
        // Without an override, XDG_CONFIG_HOME=/x gives /x/talvoza.
        return if (!xdg.isNullOrBlank()) Paths.get(xdg, "talvoza") else Paths.get(home, ".config", "talvoza")
    }
}
