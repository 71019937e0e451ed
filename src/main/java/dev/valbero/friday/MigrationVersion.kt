package dev.valbero.friday

@JvmInline
value class MigrationVersion (
  val value: String
) : Comparable<MigrationVersion> {
  init {
    // Exactly fourteen digits, as in the migration folder name and the table's version check.
    require(versionPattern.matches(value)) { "Invalid migration version: $value" }
  }

  /**
   * Plain string order equals numeric order because every value has exactly fourteen digits, e.g.
   * 20240102000000 > 20240101000000.
   */
  override fun compareTo(other: MigrationVersion) = value.compareTo(other.value)

  override fun toString() = value

  companion object {
    private val versionPattern = "^[0-9]{14}$".toRegex()
  }
}
