/*
 * Numeric status codes: zero for success, positive E codes plus NO_DATA, and negative codes for
 * connection, exception and card errors. @Keep protects this object from shrinking.
 */
package ru.cyvezo.transport

import androidx.annotation.Keep

@Keep
object Status {
    const val E001 = 1
    const val E002 = 2
    const val E003 = 3
    const val E004 = 4
    const val E005 = 5
    const val E006 = 6
    const val E008 = 8
    const val E009 = 9
    const val E010 = 10
    const val E100 = 100
    const val E199 = 199
    const val E500 = 500
    const val E503 = 503
    const val EXCEPTION = -1
    const val NO_DATA = 7
    const val UNCONNECTED = -2
    const val SUCCESS = 0
    const val UNESTABLISHED = -6

    const val CARD_UNSUPPORTED = -20
    const val CARD_READ_ERROR = -21
    const val CARD_WRITE_ERROR = -22
    const val CARD_TYPE_UNSUPPORTED = -23
}
