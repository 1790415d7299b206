package ru.brisarex.geo.data;

public final class R {
    private R() {
    }
}
