/*
 * Holds a trip's passenger details, booked and actual addresses, start coordinates, times,
 * distance, fare and last registered position. Status and fare are the only fields with setters.
 * Coordinates and the last registered values are strings, the times are Longs and the fare is an
 * Integer.
 */
package in.syvaria.driver.model;

/**
 * A trip of the driver. bookedForTime is in milliseconds; startTime and endTime are in seconds;
 * distanceTravelled is in metres. The lastRegistered values are the last position sent for the trip.
 */
public class Trip {
    /**
     * Unlike the boxed fields, id is a primitive, so it is never null and defaults to 0.
     */
    private int id;
    private Integer status;
    private String passengerName;
    private String passengerPhone;
    private String startAddress;
    /**
     * Keeping the Actual address fields beside startAddress and destinationAddress means both the
     * booked and the actual addresses are held for the same trip.
     */
    private String startAddressActual;
    private String destinationAddress;
    private String destinationAddressActual;
    private String startLat;
    private String startLon;
    private Long bookedForTime;
    private Long startTime;
    private Long endTime;
    private Float distanceTravelled;
    private Integer fare;
    private String lastRegisteredTime;
    private String lastRegisteredLatitude;
    private String lastRegisteredLongitude;

    public int getId() {
        return id;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Status can be changed locally, for example after a trip-status action succeeds, without
     * rebuilding the object.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getPassengerPhone() {
        return passengerPhone;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getStartAddressActual() {
        return startAddressActual;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getDestinationAddressActual() {
        return destinationAddressActual;
    }

    public String getStartLat() {
        return startLat;
    }

    public String getStartLon() {
        return startLon;
    }

    public Long getBookedForTime() {
        return bookedForTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Float getDistanceTravelled() {
        return distanceTravelled;
    }

    public Integer getFare() {
        return fare;
    }

    /**
     * The fare can be filled in locally once it is known, leaving the other values untouched.
     */
    public void setFare(Integer fare) {
        this.fare = fare;
    }

    public String getLastRegisteredTime() {
        return lastRegisteredTime;
    }

    public String getLastRegisteredLatitude() {
        return lastRegisteredLatitude;
    }

    public String getLastRegisteredLongitude() {
        return lastRegisteredLongitude;
    }
}
