/*
 * Marks image source kinds; being sealed, its implementations must stay in this module and
 * package.
 */
package ru.brisarex.geo.data

sealed interface ImageSrcValue
