/*
 * Holds a position with no setters. Values come from the two-argument constructor or are written
 * straight into the fields, and the no-argument constructor leaves both at 0.0.
 */
package com.pelvonia.sdk.chat.model;

/**
 * A map position. The fields read the lat and lng keys of a position object, e.g.
 * { "lat": 12.345, "lng": 67.890 }.
 */
public class Location {

    private double lat;
    private double lng;

    public Location() {
    }

    public Location(double latitude, double longitude) {
        this.lat = latitude;
        this.lng = longitude;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }
}
