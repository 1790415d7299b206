/*
 * Image source given by an Android resource id.
 */
package ru.brisarex.geo.data

class ResourceSrc(val resId: Int) : ImageSrcValue
