/*
 * Pairs a required gid string with a required value string.
 */
package ru.cyvezo.transport.virtualcard

data class PCardInfoValue(
    val gid: String,
    val value: String
)
