package com.qihoo.sdk.report.model;

/**
 * A last known position as text; both fields stay null when there is none.
 */
public class LocationInfo {
    public String latitude;
    public String longitude;
}
