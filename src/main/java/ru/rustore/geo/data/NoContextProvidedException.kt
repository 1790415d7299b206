/*
 * Unchecked exception with no message or cause, so throwers need not declare it.
 */
package ru.rustore.geo.data

class NoContextProvidedException : RuntimeException()
