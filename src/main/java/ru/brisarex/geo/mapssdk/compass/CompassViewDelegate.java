/*
 * Declares the four compass view calls that the mode state classes make.
 */
package ru.brisarex.geo.mapssdk.compass;

public interface CompassViewDelegate {

    void setState(CompassViewState state);

    void rotateArrow(float bearing);

    void rotateBackground(float bearing);

    void rotateArrowToBackground();
}
