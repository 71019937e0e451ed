/*
 * Fixed choice of the two directions a run can take: apply or roll back.
 */
package dev.valbero.friday

enum class ExecutionMode {
    APPLY,
    ROLLBACK
}
