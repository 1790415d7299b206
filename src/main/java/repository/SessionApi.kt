/*
 * Declares suspending session calls for checking the session, login, password change and login
 * migration.
 */
package repository

import ru.cyvezo.transport.api.models.session.LoginMigration

interface SessionApi {
    public suspend fun checkSession()
    public suspend fun login(login: String)
    public suspend fun changePassword(password: String)
    public suspend fun migrateLogin(migration: LoginMigration)
}
