/*
 * Reads and writes two bookkeeping tables over one JDBC connection: a registry of migrations keyed
 * by version and a log of apply and rollback runs, which this code only inserts into. Every query
 * here targets those tables, so createTablesIfNotExist or a passing validateTables should come
 * first. Rows come back as Migration objects through private ResultSet extensions.
 */
package dev.valbero.friday

import java.sql.Connection
import java.sql.ResultSet

class MigrationRepository(private val connection: Connection) {
  /**
   * Both statements share one Statement, and IF NOT EXISTS leaves existing tables as they are. The
   * ~ regex operator and TIMESTAMPTZ tie this DDL to PostgreSQL.
   */
  fun createTablesIfNotExist(): Unit = connection.createStatement().use {
    it.execute("""
                CREATE TABLE IF NOT EXISTS friday_db_migrations (
                    version             CHAR(14) PRIMARY KEY CONSTRAINT chk_version CHECK (version ~ '^[0-9]{14}$'),
                    name                VARCHAR(255) NOT NULL,
                    checksum            CHAR(32) NOT NULL,
                    rollback_checksum   CHAR(32) NOT NULL
                )
                """)

    // The key includes execute_time, so a version can be logged many times. The database fills the
    // timestamp, and in PostgreSQL CURRENT_TIMESTAMP is the transaction start, so one version and
    // mode logged twice in a transaction collide.
    it.execute("""
                CREATE TABLE IF NOT EXISTS friday_execution_log(
                    version             CHAR(14) NOT NULL,
                    is_rollback         BOOLEAN NOT NULL,
                    execute_time        TIMESTAMPTZ NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    PRIMARY KEY (version, is_rollback, execute_time)
                )
                """)
  }

  // True when both bookkeeping tables exist and can be queried.
  fun validateTables() = runCatching {
    connection.createStatement().use {
      // LIMIT 0 fetches no rows, so only table existence and access are tested.
      it.executeQuery("SELECT 1 FROM friday_db_migrations LIMIT 0")
      it.executeQuery("SELECT 1 FROM friday_execution_log LIMIT 0")
    }
  }.isSuccess

  /**
   * Versions are 14 fixed digits, so string order matches numeric order: 00000000000002 sorts
   * before 00000000000010.
   */
  fun migrations() = connection.prepareStatement("""
            SELECT version, name, checksum, rollback_checksum
            FROM friday_db_migrations
            ORDER BY version
            """).use {
      it.executeQuery().use { rs ->
        rs.many()
      }
    }

  /**
   * A version already stored fails on the primary key with an SQLException.
   */
  fun save(migration: Migration): Unit = connection.prepareStatement("""
            INSERT INTO friday_db_migrations (version, name, checksum, rollback_checksum)
            VALUES (?, ?, ?, ?)
            """).use {
    it.setString(1, migration.version.value)
    it.setString(2, migration.name.value)
    it.setString(3, migration.checksum)
    it.setString(4, migration.rollbackChecksum)
    it.execute()
  }

  /**
   * A version that is not present deletes nothing and raises no error.
   */
  fun delete(migration: Migration): Unit = connection.prepareStatement("""
            DELETE FROM friday_db_migrations WHERE version = ?
            """).use {
    it.setString(1, migration.version.value)
    it.execute()
  }

  fun logExecution(migration: Migration, executionMode: ExecutionMode): Unit = connection.prepareStatement("""
            INSERT INTO friday_execution_log (version, is_rollback)
            VALUES (?, ?)
            """).use {
    it.setString(1, migration.version.value)
    it.setBoolean(2, when(executionMode) {
      ExecutionMode.APPLY -> false
      ExecutionMode.ROLLBACK -> true
    })
    it.execute()
  }
}

/**
 * Columns are read by position and must follow the SELECT order in migrations(). A stored name
 * with other characters makes MigrationName throw.
 */
private fun ResultSet.toMigration(): Migration {
  val version = MigrationVersion(getString(1))
  val name = MigrationName(getString(2))
  val md5Checksum = getString(3)
  val rollbackMd5Checksum = getString(4)
  return Migration(
    version,
    name,
    md5Checksum!!,
    rollbackMd5Checksum!!
  )
}

/**
 * Reads from the cursor's current position to the end; no rows gives an empty list.
 */
private fun ResultSet.many() = buildList {
  while (next()) add(toMigration())
}
