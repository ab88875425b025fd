package com.calvofen.android.media.spatialisation;

/**
 * The position of a participant relative to the listener, built by native code.
 */
public class PolarPosition {
    public double azimuth;
    public double elevation;
    public double distance;

    public PolarPosition(double azimuth, double elevation, double distance) {
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.distance = distance;
    }
}
