/*
 * Checks that MigrationFileLocator rejects malformed migration folders with an
 * IllegalStateException, building each layout in a temporary directory.
 */
package dev.valbero.friday

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MigrationFileLocatorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates the folder and fills each named file with SELECT 1, since only the file layout
     * matters here.
     */
    private fun write(folder: String, vararg files: String) = dir.resolve(folder).createDirectories().run {
        files.forEach { resolve(it).writeText("SELECT 1") }
    }

    @Test
    fun `a migration folder without its rollback file fails`() {
        // Only the forward script exists, so locating fails with the rollback-file message.
        write("20240101000000__a", "migration_v20240101000000.sql")

        val error = assertThrows<IllegalStateException> { MigrationFileLocator(dir).migrationFiles() }
        assertTrue(error.message!!.startsWith("Rollback file not found"))
    }

    @Test
    fun `two folders with one version fail`() {
        listOf("a", "b").forEach {
            // The two folders differ only in name and share version 20240101000000.
            write("20240101000000__$it", "migration_v20240101000000.sql", "rollback_v20240101000000.sql")
        }

        val error = assertThrows<IllegalStateException> { MigrationFileLocator(dir).migrationFiles() }
        assertTrue(error.message!!.contains("unique version"))
    }
}
