/*
 * Declares the button view calls: three display setters plus a readable in-progress flag.
 */
package ru.brisarex.geo.mapssdk.currentlocation;

public interface MyLocationBtnDelegate {

    void setFree();

    void setInProgress(boolean inProgress);

    boolean isInProgress();

    void setActive();

    void setNotActive();
}
