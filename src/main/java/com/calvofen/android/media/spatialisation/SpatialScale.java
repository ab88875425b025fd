package com.calvofen.android.media.spatialisation;

/**
 * The scale of the spatial environment on each axis.
 */
public class SpatialScale {
    public double x;
    public double y;
    public double z;

    public SpatialScale(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
