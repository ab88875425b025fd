/*
 * Immutable pair of an angle and a distance, stored exactly as given with no range check; toString
 * prints both fields.
 */
package com.calvofen.sdk.media.audio;

/**
 * Position of a participant's audio around the local listener.
 */
public class ParticipantPosition {

    private double angle;
    private double distance;

    public ParticipantPosition(double angle, double distance) {
        this.angle = angle;
        this.distance = distance;
    }

    public double getAngle() {
        return angle;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Example: angle 90.0 and distance 2.5 print as ParticipantPosition{angle=90.0, distance=2.5}.
     */
    @Override
    public String toString() {
        return "ParticipantPosition{" +
                "angle=" + angle +
                ", distance=" + distance +
                '}';
    }
}
