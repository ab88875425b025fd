package com.calvofen.android.media.spatialisation;

/**
 * A position in the spatial environment.
 */
public class SpatialPosition {
    public double x;
    public double y;
    public double z;

    public SpatialPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
