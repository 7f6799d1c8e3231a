package com.miberex.app.ui

/**
 * Extends a TaskCore with the lock flag and current message to form a complete TaskState.
 */
internal fun buildTaskState(
    core: TaskCore,
    isLocked: Boolean,
    currentMessage: String?
) = TaskState(
    draft = core.draft,
    generated = core.generated,
    working = core.working,
    health = core.health,
    locked = isLocked,
    message = currentMessage
)
