package ru.cyvezo.transport;

/**
 * Build constants of the app (the class the Android build generates).
 */
public final class BuildConfig {
  /**
   * First byte: the MF version of a virtual card file without personal fields (one field
   * writes 05, more write 06).
   */
  public static final byte[] MARKER_BYTES = new byte[] { 0x04 };
}
