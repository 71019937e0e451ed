/*
 * Immutable record of one migration: version, name and the checksums of its apply and rollback
 * scripts.
 */
package dev.valbero.friday

data class Migration(
    val version: MigrationVersion,
    val name: MigrationName,
    val checksum: String,
    val rollbackChecksum: String,
)
