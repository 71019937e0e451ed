/*
 * Holds the UTC timestamp format used for migration versions and the check that turns a given name
 * into a directory-name fragment.
 */
@file:JvmName("NewMigrationTaskKt")

package dev.valbero.friday.tasks

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    .withZone(ZoneOffset.UTC)

private val namePattern = Regex("^[a-zA-Z0-9_]{1,255}\$")

internal fun String.toMigrationNameConvention(): String {
    // Only spaces become underscores, so " add users " gives add_users; any other character
    // outside letters, digits and underscore fails require.
    val result = trim().replace(" ", "_")
    require(namePattern.matches(result)) { "Invalid migration name: $result" }
    return result
}
