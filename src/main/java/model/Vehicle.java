package model;

/**
 * A vehicle used for trips: a name, a type, its id (routes are stored per vehicle id) and the
 * odometer reading in km.
 */
public class Vehicle {

    private final String name;
    private final String type;
    private int id;
    private final long km;

    public Vehicle(String name, String type, int id, long km) {
        this.name = name;
        this.type = type;
        this.id = id;
        this.km = km;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public long getKm() {
        return km;
    }

    /**
     * Makes this vehicle stand for the default vehicle, so that its routes are read and stored
     * under the default vehicle's id.
     */
    public void setDefaultVehicleId(int defaultVehicleId) {
        this.id = defaultVehicleId;
    }
}
