/*
 * Serialises migration runs through a PostgreSQL advisory lock taken on the given connection.
 */
package dev.valbero.friday

import java.sql.Connection

class MigrationLock(private val connection: Connection) {
    fun acquire(): LockHandle {
        return LockHandle()
    }

    inner class LockHandle : AutoCloseable {
        init {
            // pg_advisory_xact_lock waits until the lock is free and holds it until the current
            // transaction ends.
            connection
                .createStatement()
                .use { it.execute("SELECT pg_advisory_xact_lock(112641580491129)") }
        }

        override fun close() {
        }
    }
}
