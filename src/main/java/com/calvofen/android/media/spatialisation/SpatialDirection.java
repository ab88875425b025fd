package com.calvofen.android.media.spatialisation;

/**
 * A direction (rotation on each axis) in the spatial environment.
 */
public class SpatialDirection {
    public double x;
    public double y;
    public double z;

    public SpatialDirection(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
