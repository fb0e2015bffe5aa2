package model;

/**
 * A trip from a departure to an arrival: place name, city and odometer reading (km) of each end.
 */
public class Route {

    private String departureName = "";
    private String arrivalName = "";
    private String departureCity = "";
    private String arrivalCity = "";
    private long departureKm;
    private long arrivalKm;

    public Route() {
    }

    public Route(String departureName, String arrivalName, String departureCity, String arrivalCity,
                 long departureKm, long arrivalKm) {
        this.departureName = departureName;
        this.arrivalName = arrivalName;
        this.departureCity = departureCity;
        this.arrivalCity = arrivalCity;
        this.departureKm = departureKm;
        this.arrivalKm = arrivalKm;
    }

    public String getDepartureName() {
        return departureName;
    }

    public void setDepartureName(String departureName) {
        this.departureName = departureName;
    }

    public String getArrivalName() {
        return arrivalName;
    }

    public void setArrivalName(String arrivalName) {
        this.arrivalName = arrivalName;
    }

    public String getDepartureCity() {
        return departureCity;
    }

    public void setDepartureCity(String departureCity) {
        this.departureCity = departureCity;
    }

    public String getArrivalCity() {
        return arrivalCity;
    }

    public void setArrivalCity(String arrivalCity) {
        this.arrivalCity = arrivalCity;
    }

    public long getDepartureKm() {
        return departureKm;
    }

    public void setDepartureKm(long departureKm) {
        this.departureKm = departureKm;
    }

    public long getArrivalKm() {
        return arrivalKm;
    }

    public void setArrivalKm(long arrivalKm) {
        this.arrivalKm = arrivalKm;
    }
}
