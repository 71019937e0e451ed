// Stands in for a Gradle build, which these machines do not have: Gradle's own ProjectBuilder makes
// the project, applies the plugin by its id, and one task runs with Gradle's command-line options.
package dev.valbero.friday

import java.io.File

import org.gradle.api.Project
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.execution.commandline.CommandLineTaskConfigurer
import org.gradle.testfixtures.ProjectBuilder

/**
 * Each call builds a new project, so options set by an earlier run never carry over.
 */
fun project(dir: File): Project = ProjectBuilder.builder()
    .withProjectDir(dir)
    .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle"))
    .build()
    .also { it.pluginManager.apply("dev.valbero.friday") }

/**
 * Runs the task named by the first word in the project in [dir]; the other words are its options.
 */
fun runTask(dir: File, words: List<String>) {
    val task = project(dir).tasks.getByName(words.first())
    // Words after the task name are parsed as that task's command-line options.
    CommandLineTaskConfigurer(OptionReader()).configureTasks(listOf(task), words.drop(1))
    // Actions run directly, without dependencies or up-to-date checks.
    task.actions.forEach { it.execute(task) }
}

/**
 * The project directory is the current working directory.
 */
fun main(args: Array<String>) = runTask(File("").absoluteFile, args.toList())
