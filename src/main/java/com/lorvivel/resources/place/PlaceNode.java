package com.lorvivel.resources.place;

/**
 * One of the user's places, as a host app sees it.
 */
public class PlaceNode {
    public String name;
    public double longitude;
    public double latitude;

    public PlaceNode(String name, double longitude, double latitude) {
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
