/*
 * Drives the plugin's tasks end to end against a live PostgreSQL database, with each test in a
 * fresh temporary project directory and the tasks run through runTask. Helpers write migration
 * folders to disk and read the database back over plain JDBC. emptyDatabase wipes the public
 * schema before every test, so no table or history carries over from one test to the next. Each
 * test writes scripts, runs tasks in order, then checks the applied versions, the execution log
 * and the tables the scripts created.
 */
package dev.valbero.friday

import java.io.File
import java.sql.DriverManager

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the tasks as a build would, against the PostgreSQL server that JDBC_URL names.
 */
class FridayPluginTest {
    @TempDir
    lateinit var dir: File

    private fun run(vararg words: String) = runTask(dir, words.toList())

    /**
     * Opens a new connection on every call, using local defaults when JDBC_URL or JDBC_USERNAME is
     * unset.
     */
    private fun query(sql: String): List<String?> = DriverManager.getConnection(
        System.getenv("JDBC_URL") ?: "jdbc:postgresql://localhost:5432/postgres",
        System.getenv("JDBC_USERNAME") ?: "postgres",
        System.getenv("JDBC_PASSWORD"),
    ).use { connection ->
        connection.createStatement().use { statement ->
            statement.execute(sql)
            // Statements such as DROP or INSERT give no result set, so the null becomes an empty
            // list; SQL NULLs stay null in the list.
            statement.resultSet?.use { buildList<String?> { while (it.next()) add(it.getString(1)) } } ?: emptyList()
        }
    }

    /**
     * Both script files are always written, with the rollback script empty by default.
     */
    private fun write(version: String, sql: String, rollbackSql: String = "") =
        File(dir, "friday/migrations/${version}__m$version").run {
            mkdirs()
            resolve("migration_v$version.sql").writeText(sql)
            resolve("rollback_v$version.sql").writeText(rollbackSql)
        }

    private fun applied() = query("SELECT version FROM friday_db_migrations ORDER BY version")

    @BeforeEach
    fun emptyDatabase() {
        query("DROP SCHEMA public CASCADE; CREATE SCHEMA public")
    }

    @Test
    fun `applying the plugin registers the three tasks in group Friday`() {
        val tasks = project(dir).tasks
        listOf("newMigration", "migrate", "rollback").forEach {
            assertEquals("Friday", tasks.getByName(it).group)
        }
    }

    @Test
    fun `newMigration writes the folder with both files and their headers`() {
        run("newMigration", "--name", " add users ")

        val folder = File(dir, "friday/migrations").listFiles()!!.single()
        // The test expects the name to be trimmed and its inner space turned into an underscore.
        val version = folder.name.removeSuffix("__add_users")
        assertTrue(MigrationFile.dirNamePattern.matches(folder.name))
        mapOf("migration" to "MIGRATION", "rollback" to "ROLLBACK").forEach { (prefix, type) ->
            val lines = folder.resolve("${prefix}_v$version.sql").readLines()
            assertEquals("-- $type $version", lines[0])
            assertEquals("-- friday/migrations/${folder.name}/${prefix}_v$version.sql", lines[1])
        }
    }

    @Test
    fun `migrate applies pending migrations in version order up to the target`() {
        // Written out of version order, so migrate has to sort by version rather than follow the
        // order the files were written.
        write("20240102000000", "INSERT INTO t VALUES (2)")
        write("20240101000000", "CREATE TABLE t (x INT)")
        write("20240103000000", "INSERT INTO t VALUES (3)")

        // With target 02, only migrations 01 and 02 run, so t exists and holds just the row 2.
        run("migrate", "--target", "20240102000000")
        assertEquals(listOf("20240101000000", "20240102000000"), applied())
        assertEquals(listOf("2"), query("SELECT x FROM t"))

        run("migrate")
        assertEquals(listOf("20240101000000", "20240102000000", "20240103000000"), applied())
        assertEquals(
            listOf("20240101000000", "20240102000000", "20240103000000"),
            query("SELECT version FROM friday_execution_log WHERE NOT is_rollback ORDER BY version"),
        )
    }

    @Test
    fun `rollback undoes the newest migration, or all above the target`() {
        write("20240101000000", "CREATE TABLE a (x INT)", "DROP TABLE a")
        write("20240102000000", "CREATE TABLE b (x INT)", "DROP TABLE b")
        write("20240103000000", "CREATE TABLE c (x INT)", "DROP TABLE c")
        run("migrate")

        // With no target, only the newest migration, 03, is undone, and table c is gone.
        run("rollback")
        assertEquals(listOf("20240101000000", "20240102000000"), applied())
        assertNull(query("SELECT to_regclass('c')::text").single())

        run("migrate")
        // After 03 is reapplied, target 01 undoes 03 and then 02, so the rollback log sorted by
        // version reads 02, 03, 03.
        run("rollback", "--target", "20240101000000")
        assertEquals(listOf("20240101000000"), applied())
        assertEquals(
            listOf("20240102000000", "20240103000000", "20240103000000"),
            query("SELECT version FROM friday_execution_log WHERE is_rollback ORDER BY version"),
        )
    }

    @Test
    fun `a changed applied script fails migrate unless checksums are skipped`() {
        write("20240101000000", "CREATE TABLE t (x INT)")
        run("migrate")
        // Rewriting the applied script changes its checksum; with --skip-checksum the comparison
        // is skipped, and since 01 is already applied nothing runs.
        write("20240101000000", "CREATE TABLE t (x INT, y INT)")

        assertThrows<IllegalStateException> { run("migrate") }
        run("migrate", "--skip-checksum")
    }

    @Test
    fun `a failing script leaves nothing applied`() {
        write("20240101000000", "CREATE TABLE t (x INT)")
        write("20240102000000", "CREATE TABLE broken (")

        assertThrows<Exception> { run("migrate") }
        // to_regclass yields null for a missing table, so the test expects both the first
        // migration's table and the bookkeeping table to be undone along with the failing script.
        assertEquals(listOf(null, null), query("SELECT to_regclass(n)::text FROM unnest(ARRAY['t', 'friday_db_migrations']) n"))
    }

    @Test
    fun `an invalid migration name writes nothing`() {
        val error = assertThrows<IllegalArgumentException> { run("newMigration", "--name", "add-users") }
        assertEquals("Invalid migration name: add-users", error.message)
        // The project directory stays empty, so the name is rejected before anything is written.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }
}
