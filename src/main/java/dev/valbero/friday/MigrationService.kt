package dev.valbero.friday

class MigrationService(
    private val locator: MigrationFileLocator,
    private val repository: MigrationRepository,
    private val migrator: Migrator,
    private val lock: MigrationLock,
    private val options: MigrationOptions,
) {
    /**
     * The lock is released by use even when the block throws.
     */
    fun withLock(block: () -> Unit) = lock.acquire().use { block() }

    fun ensureValidMigrationTables() {
        if (options.createTables) repository.createTablesIfNotExist()
        check(repository.validateTables()) { "Migration tables are missing or invalid" }
    }

    /**
     * Applies every pending migration, oldest first, up to and including the target when one is
     * given.
     */
    fun migrate(target: MigrationVersion?) {
        // Stored migrations are validated before any script runs, so a changed applied script
        // stops the whole run.
        val applied = validatedMigrations().map { it.version }.toSet()
        // The target is inclusive; with no target every pending version is taken.
        locator.migrationFiles { it.version !in applied && (target == null || it.version <= target) }
            .sortedBy { it.version }
            .forEach { file ->
                val migration = file.toMigration()
                // The script runs before save and log, so a failing script leaves no record of
                // itself.
                migrator.execute(file, ExecutionMode.APPLY)
                repository.save(migration)
                repository.logExecution(migration, ExecutionMode.APPLY)
            }
    }

    /**
     * Rolls back, newest first, every applied migration above the target, or only the newest one
     * when no target is given.
     */
    fun rollback(target: MigrationVersion?) {
        val applied = validatedMigrations().sortedByDescending { it.version }
        // take(1) on an empty list rolls back nothing; filter keeps the target itself applied.
        val migrations = if (target == null) applied.take(1) else applied.filter { it.version > target }
        migrations.forEach { migration ->
            migrator.execute(fileOf(migration), ExecutionMode.ROLLBACK)
            repository.delete(migration)
            repository.logExecution(migration, ExecutionMode.ROLLBACK)
        }
    }

    /**
     * Stored migrations, each checked against its files unless validation is skipped.
     */
    private fun validatedMigrations() = repository.migrations().also { migrations ->
        if (options.skipValidation) return@also
        migrations.forEach { migration ->
            val file = fileOf(migration)
            // The files must still exist when checksums are skipped, since fileOf already ran.
            if (options.skipChecksum) return@forEach
            check(file.checksum == migration.checksum && file.rollbackChecksum == migration.rollbackChecksum) {
                "Checksum mismatch for migration ${migration.version}__${migration.name}"
            }
        }
    }

    /**
     * A missing file throws IllegalStateException, stopping migrate and rollback alike.
     */
    private fun fileOf(migration: Migration) = checkNotNull(locator.migrationFile(migration)) {
        "Migration files not found for ${migration.version}__${migration.name}"
    }
}
