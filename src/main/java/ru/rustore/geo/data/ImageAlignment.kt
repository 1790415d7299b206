/*
 * Alignment choices for an image. Center carries integer X and Y offsets, both zero by default,
 * while the eight edge and corner singletons carry no data; the interface is sealed, so a when
 * over it can cover every case.
 */
package ru.rustore.geo.data

public sealed interface ImageAlignment {

    public data class Center(
        val offsetX: Int = 0,
        val offsetY: Int = 0,
    ) : ImageAlignment

    public object Top : ImageAlignment
    public object Bottom : ImageAlignment
    public object Right : ImageAlignment
    public object Left : ImageAlignment
    public object BottomLeft : ImageAlignment
    public object BottomRight : ImageAlignment
    public object TopLeft : ImageAlignment
    public object TopRight : ImageAlignment
}
