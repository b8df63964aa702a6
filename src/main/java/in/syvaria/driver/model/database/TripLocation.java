/*
 * Its five values are set once in the constructor, and there are no setters. Getters exist for all
 * of them except tripID.
 */
package in.syvaria.driver.model.database;

/**
 * A stored position of a trip, as DBManager reads it from the TRIP table.
 */
public class TripLocation {
    private int id;
    private int tripID;
    private String latitude;
    private String longitude;
    private String updateTime;

    public TripLocation(int id, int tripID, String latitude, String longitude, String updateTime) {
        this.id = id;
        this.tripID = tripID;
        this.latitude = latitude;
        this.longitude = longitude;
        this.updateTime = updateTime;
    }

    public int getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
