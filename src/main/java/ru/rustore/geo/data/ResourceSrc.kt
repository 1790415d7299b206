/*
 * Image source holding an Android resource id; equality is by identity, not by resId.
 */
package ru.rustore.geo.data

class ResourceSrc(val resId: Int) : ImageSrcValue
