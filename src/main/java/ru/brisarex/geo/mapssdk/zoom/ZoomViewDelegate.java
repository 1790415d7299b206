/*
 * Lets zoom logic switch the plus and minus controls between disabled and enabled.
 */
package ru.brisarex.geo.mapssdk.zoom;

public interface ZoomViewDelegate {
    void disablePlus(boolean disabled);
    void disableMinus(boolean disabled);
}
