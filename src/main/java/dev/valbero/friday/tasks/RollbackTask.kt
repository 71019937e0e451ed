/*
 * Gradle task that rolls migrations back: inside one transaction and under the service's withLock,
 * it checks the migration tables and then calls rollback.
 */
package dev.valbero.friday.tasks

import dev.valbero.friday.MigrationVersion

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.api.tasks.options.Option

@UntrackedTask(because = "One-off task")
abstract class RollbackTask : BaseMigrationTask() {

    @get:Input
    @get:Option(option = "target", description = "Target migration version")
    @get:Optional
    abstract val targetVersion: Property<String>

    @TaskAction
    fun execute() {
        logger.lifecycle("Rolling back migrations...")
        return transaction {
            withLock {
                ensureValidMigrationTables()
                // Without the --target option, rollback receives null; otherwise the string is
                // wrapped in a MigrationVersion.
                rollback(targetVersion.orNull?.let { MigrationVersion(it) })
            }
        }
    }
}
