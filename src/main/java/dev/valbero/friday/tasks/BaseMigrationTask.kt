/*
 * Base class for Gradle tasks that run a MigrationService against a PostgreSQL database over JDBC.
 * A subclass action calls transaction with a block whose receiver is the service. transaction
 * opens a connection from settings read by get, builds the service from the migration directory
 * and the three flags, and runs the block through useTransaction. The block's work is committed
 * when it returns normally and rolled back when it throws. The connection is closed in both cases.
 */
package dev.valbero.friday.tasks

import dev.valbero.friday.MigrationFileLocator
import dev.valbero.friday.MigrationLock
import dev.valbero.friday.MigrationOptions
import dev.valbero.friday.MigrationRepository
import dev.valbero.friday.MigrationService
import dev.valbero.friday.Migrator

import java.sql.Connection
import java.sql.DriverManager

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.UntrackedTask
import org.gradle.api.tasks.options.Option

@UntrackedTask(because = "One-off task")
abstract class BaseMigrationTask : DefaultTask() {
    @Inject
    abstract fun getProviders(): ProviderFactory

    @get:InputDirectory
    @get:Option(option = "migrationDir", description = "Migration directory")
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val migrationsDir: DirectoryProperty

    @get:Input
    @get:Option(option = "skip-validation", description = "Skips validating the existing records")
    abstract val skipValidation: Property<Boolean>

    @get:Input
    @get:Option(option = "skip-checksum", description = "Skips validating checksums")
    abstract val skipChecksum: Property<Boolean>

    @get:Input
    @get:Option(option = "create-tables", description = "Do not create migration tables")
    abstract val createTables: Property<Boolean>

    /**
     * These conventions apply only when neither the build script nor a command-line option sets
     * the property.
     */
    init {
        migrationsDir.convention(project.layout.projectDirectory.dir("friday/migrations"))
        skipValidation.convention(false)
        skipChecksum.convention(false)
        createTables.convention(true)
    }

    protected fun transaction(block: MigrationService.() -> Unit) {
        // The exception below is reached only if connection() yields null; a failing DriverManager
        // call throws out of connection() instead.
        connection()?.useTransaction {
            val path = migrationsDir.asFile.get().toPath()
            val service = MigrationService(
                MigrationFileLocator(path),
                MigrationRepository(it),
                Migrator(it),
                MigrationLock(it),
                MigrationOptions(
                    skipValidation.get(),
                    skipChecksum.get(),
                    createTables.get()
                )
            )
            block(service)
        } ?: throw IllegalStateException("JDBC connection could not be created")
    }

    /**
     * A Gradle property wins over an environment variable with the same key, so -PJDBC_URL=x beats
     * JDBC_URL from the environment; the result is null when neither is set.
     */
    protected fun get(key: String): String? {
        return getProviders().gradleProperty(key).orElse(getProviders().environmentVariable(key)).orNull
    }

    private fun connection(): Connection? {
        val jdbcUrl = get("JDBC_URL") ?: "jdbc:postgresql://localhost:5432/postgres"
        val username = get("JDBC_USERNAME") ?: "postgres"
        val password = get("JDBC_PASSWORD")
        val defaultSchema = get("DEFAULT_SCHEMA")
        // Loads the PostgreSQL driver so that DriverManager can resolve the jdbc:postgresql URL;
        // this fails if the driver is not on the classpath.
        Class.forName("org.postgresql.Driver")
        val connection = DriverManager.getConnection(jdbcUrl, username, password)
        defaultSchema?.let { connection.schema = it }
        return connection
    }

    // Runs the statement in a single transaction and closes the connection afterwards
    private fun Connection.useTransaction(statement: (Connection) -> Unit) {
        use {
            // The original auto-commit mode is saved so it can be restored before use closes the
            // connection.
            val previousAutoCommit = it.autoCommit
            try {
                it.autoCommit = false
                statement(it)
                it.commit()
            } catch (e: Exception) {
                // The work is rolled back and the exception rethrown, so partial changes are
                // discarded and Gradle still reports the failure.
                it.rollback()
                throw e
            } finally {
                it.autoCommit = previousAutoCommit
            }
        }
    }
}
