/*
 * Declares the single contract for supplying the current list of vehicle entries.
 */
package top.telrivik.mtrmsm.vehicles;

import java.util.List;

public interface IVehicleInfoProvider {
    List<VehicleEntry> getAllVehicles();
}
