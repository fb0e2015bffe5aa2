/*
 * A mutable holder for one trip's departure and arrival names, cities and odometer readings.
 * ItemRepository.getRoute fills it, and saveRoute stores it under a vehicle id.
 */
package model;

/** The last trip of a vehicle: departure and arrival place, city and odometer reading. */
public class Route {
    /**
     * The strings start empty, so a Route made without values returns "" rather than null. The km
     * values start at 0.
     */
    private String departureName = "", arrivalName = "", departureCity = "", arrivalCity = "";
    private long departureKm, arrivalKm;

    /**
     * An empty route; getRoute returns one when the vehicle has no stored route.
     */
    public Route() {
    }

    /**
     * Values are kept exactly as given, so a null argument stays null instead of falling back to
     * the "" default.
     */
    public Route(String departureName, String arrivalName, String departureCity, String arrivalCity,
                 long departureKm, long arrivalKm) {
        this.departureName = departureName;
        this.arrivalName = arrivalName;
        this.departureCity = departureCity;
        this.arrivalCity = arrivalCity;
        this.departureKm = departureKm;
        this.arrivalKm = arrivalKm;
    }

    public String getDepartureName() { return departureName; }
    public void setDepartureName(String name) { departureName = name; }
    public String getArrivalName() { return arrivalName; }
    public void setArrivalName(String name) { arrivalName = name; }
    public String getDepartureCity() { return departureCity; }
    public void setDepartureCity(String city) { departureCity = city; }
    public String getArrivalCity() { return arrivalCity; }
    public void setArrivalCity(String city) { arrivalCity = city; }
    public long getDepartureKm() { return departureKm; }
    public void setDepartureKm(long km) { departureKm = km; }
    public long getArrivalKm() { return arrivalKm; }
    public void setArrivalKm(long km) { arrivalKm = km; }
}
