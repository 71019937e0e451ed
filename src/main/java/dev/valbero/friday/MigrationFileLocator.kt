/*
 * Turns the directories directly under one root path into MigrationFile entries and answers
 * queries over them. The directory is listed and parsed once, on the first query; later calls
 * reuse the cached list and a map keyed by version.
 */
package dev.valbero.friday

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class MigrationFileLocator(private val dir: Path) {
    private val migrationFiles by lazy {
        dir.listDirectoryEntries().mapNotNull { it.toMigrationFile() }
    }

    private val migrationFileLookup by lazy {
        migrationFiles.associateBy { it.version }
    }

    /**
     * The predicate is applied first, so a version clash among the kept files throws
     * IllegalStateException, while one among filtered-out files passes unnoticed.
     */
    fun migrationFiles(predicate: (MigrationFile) -> Boolean = { true }): Collection<MigrationFile> =
        migrationFiles.filter(predicate).also { files ->
            check(files.map { it.version }.distinct().size == files.size) {
                "Migration files must have unique version numbers"
            }
        }

    /**
     * Matches on version alone and returns null when no directory has it; if versions repeat,
     * associateBy keeps the last one listed.
     */
    fun migrationFile(migration: Migration) =
        migrationFileLookup[migration.version]
}

/**
 * Plain files and names that don't fit the pattern yield null and are skipped, but a matching
 * directory that lacks either SQL file throws.
 */
private fun Path.toMigrationFile(): MigrationFile? {
    if (!Files.isDirectory(this)) return null

    val result = MigrationFile.dirNamePattern
        .find(name) ?: return null
    val version = MigrationVersion(
        result.groups["version"]?.value ?: return null
    )
    val name = MigrationName(
        result.groups["name"]?.value ?: return null
    )

    val filePath = resolve("migration_v$version.sql")
        .also { check(Files.exists(it)) { "Migration file not found: $it" } }
    val rollbackFilePath = resolve("rollback_v$version.sql")
        .also { check(Files.exists(it)) { "Rollback file not found: $it" } }

    return MigrationFile(version, name, filePath, rollbackFilePath)
}
