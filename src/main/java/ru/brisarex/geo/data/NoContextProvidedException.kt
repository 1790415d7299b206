/*
 * Unchecked exception, without a message, for a missing context.
 */
package ru.brisarex.geo.data

class NoContextProvidedException : RuntimeException()
