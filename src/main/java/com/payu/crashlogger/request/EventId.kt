/*
 * Random UUID identifier whose equality and hash come from the UUID alone.
 */
package com.payu.crashlogger.request

import java.util.UUID

class EventId {
    private val uuid: UUID = UUID.randomUUID()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // An exact class match is required, so a subclass instance never compares equal.
        if (null == other || this::class.java != other::class.java) return false

        val event = other as EventId

        return uuid.compareTo(event.uuid) == 0
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }

    /**
     * Removing the four dashes leaves 32 hex characters.
     */
    override fun toString(): String = uuid.toString().replace("-", "")
}
