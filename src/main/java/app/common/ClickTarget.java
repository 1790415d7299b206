package app.common;

/** Holds the marker that LoggingClickListener reads for code 5. */
public final class ClickTarget {
    public static int initMarker;
}
