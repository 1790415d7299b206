package ru.cyvezo.transport.virtualcard

/**
 * Статус срока действия карты
 * @property status статус
 */
enum class VirtualCardExpDateStatus(val status: Int) {
    /** Просрочена */
    EXPIRED(-2),

    /** Неопределенный срок эксплуатации */
    NO_LIMIT(0),

    /** Активно(в пределах срока эксплуатации) */
    AVAILABLE(1),

    /** Лимитирована */
    LIMITED(-1)
}
