package com.garlenex.homeportal.main.geofence;

/**
 * Geofencing. This build has none; the class exists for MainPagerActivity's field.
 */
public class GeofanceMain {
}
