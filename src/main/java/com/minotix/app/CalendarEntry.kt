/*
 * Value holder pairing an id with nullable account, display and access-level fields plus a
 * visibility flag, compared by value.
 */
package com.minotix.app

data class CalendarEntry(
    val id: Long,
    val accountName: String?,
    val accountType: String?,
    val displayName: String?,
    val accessLevel: Int?,
    val visible: Boolean
)
