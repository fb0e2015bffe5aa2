package model;

/** A means of transport for trip entries, stored by ItemRepository. */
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

    public String getName() { return name; }
    public String getType() { return type; }
    public int getId() { return id; }
    public long getKm() { return km; }

    /** Takes the id under which the default vehicle is stored. */
    public void setDefaultVehicleId(int id) { this.id = id; }
}
