package app.prefs

import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.session.LoginMigration

interface MigrationHelper {

    fun checkMigrateRequired(): Boolean

    fun onlineMigration(): LoginMigration?

    /**
     * Выполняет локальную миграцию
     */
    fun internalMigration(localCards: List<RegionItem>): Boolean

    fun cancelMigration()
}
