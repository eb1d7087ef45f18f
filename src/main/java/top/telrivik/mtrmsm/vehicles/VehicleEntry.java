package top.telrivik.mtrmsm.vehicles;

/**
 * One entry in {@code vehicles.json} (a top-level list of objects).
 */
public class VehicleEntry {

    /**
     * Gson sets these reflectively; a key missing from the JSON leaves null, or 0 for color.
     */
    public final String id;
    public final String name;
    public final String transportMode;
    public final int color;

    public VehicleEntry(String id, String name, String transportMode, int color) {
        this.id = id;
        this.name = name;
        this.transportMode = transportMode;
        this.color = color;
    }
}
