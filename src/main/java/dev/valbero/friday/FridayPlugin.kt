/*
 * Gradle plugin that, when applied, registers the newMigration, migrate and rollback tasks, each
 * bound to its own task class, with a description and a shared group.
 */
package dev.valbero.friday

import dev.valbero.friday.tasks.MigrationTask
import dev.valbero.friday.tasks.NewMigrationTask
import dev.valbero.friday.tasks.RollbackTask
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Shared group name, so the three tasks are listed together under one heading.
 */
private const val TASK_GROUP = "Friday"

class FridayPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // register is lazy, so each task and its configuration block are created only when the
        // build needs that task.
        project.tasks.register("newMigration", NewMigrationTask::class.java) {
            group = TASK_GROUP
            description = "Generates new migration files"
        }
        project.tasks.register("migrate", MigrationTask::class.java) {
            group = TASK_GROUP
            description = "Migrates pending migrations"
        }
        project.tasks.register("rollback", RollbackTask::class.java) {
            group = TASK_GROUP
            description = "Rolls back migrations"
        }
    }
}
