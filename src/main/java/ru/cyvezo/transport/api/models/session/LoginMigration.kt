/*
 * Holds an integer id with optional string data, null by default.
 */
package ru.cyvezo.transport.api.models.session

data class LoginMigration(val id: Int, val data: String? = null)
