package top.telrivik.mtrmsm.vehicles;

import java.util.List;

/** {@link IVehicleInfoProvider} backed by this mod's own {@code vehicles.json}. */
public class VehicleInfoProvider implements IVehicleInfoProvider {

    @Override
    public List<VehicleEntry> getAllVehicles() {
        // Re-reads the file only if it changed; otherwise the cached list is returned.
        VehicleConfig.ensureLoaded();
        return VehicleConfig.entries;
    }
}
