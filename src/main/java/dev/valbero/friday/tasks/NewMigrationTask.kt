/*
 * Gradle task that scaffolds a new, empty migration: a directory named from a UTC timestamp and
 * the given name, holding a migration file and a rollback file, each with a short comment header.
 * It stops before writing if either file already exists.
 */
package dev.valbero.friday.tasks

import java.time.Instant

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.api.tasks.options.Option

import javax.inject.Inject

@UntrackedTask(because = "One-off task")
abstract class NewMigrationTask : DefaultTask() {
    @get:OutputDirectory
    @get:Option(option = "migrationDir", description = "Migration directory")
    abstract val migrationsDir: DirectoryProperty

    @get:Input
    @get:Option(option = "name", description = "Migration name")
    abstract val migrationName: Property<String>

    @get:Inject
    abstract val layout: ProjectLayout

    init {
        migrationsDir.convention(layout.projectDirectory.dir("friday/migrations"))
        migrationName.convention("migration")
    }

    @TaskAction
    fun execute() {
        val now = Instant.now()
        // The version is fourteen digits, yyyyMMddHHmmss in UTC, so versions sort in creation
        // order down to the second.
        val version = dateTimeFormatter.format(now)
        val name = migrationName.get().toMigrationNameConvention()

        // With the name "add users" and version V, the directory is V__add_users; mkdirs leaves an
        // existing directory in place.
        val directory = migrationsDir.dir("${version}__${name}").get()
        directory.asFile.mkdirs()

        val migrationFile = directory.file("migration_v$version.sql").asFile
        val rollbackFile = directory.file("rollback_v$version.sql").asFile
        val files = listOf(migrationFile, rollbackFile)
        // Two runs in the same second with the same name would produce the same paths, so this
        // check stops before any file is touched.
        check(files.none { it.exists() }) { "Migration files already exist" }
        files.forEach { file ->
            val relative = file.toRelativeString(layout.projectDirectory.asFile)
            logger.lifecycle("Creating new file: $relative")
            val created = file.createNewFile()
            check(created) { "Failed to create file: $relative" }

            // The header's first line depends on the file name: rollback_v… gives ROLLBACK and the
            // other file gives MIGRATION.
            val type = if (file.name.contains("rollback")) "ROLLBACK" else "MIGRATION"
            file.writeText("-- $type $version\n")
            file.appendText("-- $relative\n")
            file.appendText("-- $now\n\n")
        }
    }
}
