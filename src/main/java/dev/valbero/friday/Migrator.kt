package dev.valbero.friday

import java.nio.file.Files
import java.sql.Connection

class Migrator(private val connection: Connection) {
    /**
     * Runs the whole forward or rollback script as written, on the caller's transaction.
     */
    fun execute(file: MigrationFile, executionMode: ExecutionMode) {
        val path = when (executionMode) {
            ExecutionMode.APPLY -> file.filePath
            ExecutionMode.ROLLBACK -> file.rollbackFilePath
        }
        // The whole file goes to one execute call; the statement is closed even when it fails.
        connection.createStatement().use { it.execute(Files.readString(path)) }
    }
}
