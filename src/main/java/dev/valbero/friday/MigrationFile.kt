/*
 * One migration directory on disk, with its apply and rollback SQL paths; both files are hashed to
 * uppercase MD5 hex as soon as an instance is built.
 */
package dev.valbero.friday

import java.nio.file.Files
import java.nio.file.Path

data class MigrationFile(
    val version: MigrationVersion,
    val name: MigrationName,
    val filePath: Path,
    val rollbackFilePath: Path,
) {
    /**
     * Reading at construction means a missing or unreadable file fails here rather than later.
     */
    val checksum = Files.readAllBytes(filePath).md5
    val rollbackChecksum = Files.readAllBytes(rollbackFilePath).md5

    fun toMigration() = Migration(version, name, checksum, rollbackChecksum)

    companion object {
        // A directory name needs exactly 14 digits, two underscores, then letters, digits or
        // underscores, such as 12345678901234__add_users.
        val dirNamePattern = Regex("^(?<version>\\d{14})__(?<name>[A-Za-z0-9_]+)$")
    }
}
