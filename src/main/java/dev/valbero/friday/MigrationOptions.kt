/*
 * Bundles three boolean switches for a migration run; DEFAULT turns both skips off and table
 * creation on.
 */
package dev.valbero.friday

data class MigrationOptions(
  val skipValidation: Boolean,
  val skipChecksum: Boolean,
  val createTables: Boolean,
) {
  companion object {
    val DEFAULT = MigrationOptions(
      skipValidation = false,
      skipChecksum = false,
      createTables = true,
    )
  }
}
