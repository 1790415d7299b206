/*
 * Declares info, debug and error logging, each with a plain message and a varargs overload.
 */
package ru.brisarex.geo.mapssdk.logger;

public interface Logger2 {

    void info(String message);

    void debug(String message);

    void error(String message);

    void info(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Object... args);
}
