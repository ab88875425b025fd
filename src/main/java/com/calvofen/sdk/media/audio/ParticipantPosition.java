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

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "ParticipantPosition{" +
                "angle=" + angle +
                ", distance=" + distance +
                '}';
    }
}
