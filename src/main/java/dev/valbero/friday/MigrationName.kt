/*
 * Wraps a migration name, rejecting at construction any value other than ASCII letters, digits and
 * underscores.
 */
package dev.valbero.friday

@JvmInline
value class MigrationName (
  val value: String
) {
  init {
    require(namePattern.matches(value)) { "Invalid migration name: $value" }
  }

  override fun toString() = value

  companion object {
    private val namePattern = "^[A-Za-z0-9_]+$".toRegex()
  }
}
