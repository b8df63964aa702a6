/*
 * Holds every field that any action's payload may carry. Values are set only through setters, and
 * getFrom is the only getter. Login sets just email and password, so with Gson's default of
 * skipping nulls its JSON holds only those two keys. Coordinates, addresses, the speedometer
 * reading and updateTime are strings, distanceTravelled is a Float, and from and to are Longs.
 */
package in.syvaria.driver.model;

/**
 * The requestPayload of an action, sent as JSON. Only the fields an action sets are sent;
 * from and to are in seconds.
 */
public class ServerRequest {
    /**
     * Boxed types let an unset field stay null and drop out of the JSON. A primitive int would
     * always be sent, as 0 when never set.
     */
    private Integer tripID;
    private Integer status;
    private String email;
    private String password;
    private String startAddressActual;
    private String startLatActual;
    private String startLonActual;
    private String destinationAddressActual;
    private String destinationLatActual;
    private String destinationLonActual;
    private String speedometerReading;
    private Float distanceTravelled;
    private Integer closingType;
    private Long from;
    private Long to;
    private Integer offset;
    private Integer limit;
    private String latitude;
    private String longitude;
    /**
     * updateTime is text, unlike the numeric from and to, so it is sent exactly as the caller
     * formatted it.
     */
    private String updateTime;

    public void setTripID(Integer tripID) {
        this.tripID = tripID;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStartAddressActual(String startAddressActual) {
        this.startAddressActual = startAddressActual;
    }

    public void setStartLatActual(String startLatActual) {
        this.startLatActual = startLatActual;
    }

    public void setStartLonActual(String startLonActual) {
        this.startLonActual = startLonActual;
    }

    public void setDestinationAddressActual(String destinationAddressActual) {
        this.destinationAddressActual = destinationAddressActual;
    }

    public void setDestinationLatActual(String destinationLatActual) {
        this.destinationLatActual = destinationLatActual;
    }

    public void setDestinationLonActual(String destinationLonActual) {
        this.destinationLonActual = destinationLonActual;
    }

    public void setSpeedometerReading(String speedometerReading) {
        this.speedometerReading = speedometerReading;
    }

    public void setDistanceTravelled(Float distanceTravelled) {
        this.distanceTravelled = distanceTravelled;
    }

    public void setClosingType(Integer closingType) {
        this.closingType = closingType;
    }

    /**
     * This is the one value other code can read back from a built request.
     */
    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    public void setTo(Long to) {
        this.to = to;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
