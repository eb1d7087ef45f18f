/*
 * Builds the vehicle list from the client's registered vehicles in every transport mode, with one
 * entry per base type.
 */
package top.telrivik.mtrmsm.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mtr.client.TrainClientRegistry;
import mtr.data.TransportMode;

import top.telrivik.mtrmsm.vehicles.IVehicleInfoProvider;
import top.telrivik.mtrmsm.vehicles.VehicleEntry;

public class ClientVehicleInfoProvider implements IVehicleInfoProvider {
    @Override
    public List<VehicleEntry> getAllVehicles() {
        // Keyed by base type in first-seen order, so the first registration seen fixes the name,
        // colour and mode. Missing properties fall back to the id as the base type and name, with
        // colour 0.
        Map<String,VehicleEntry> vehicles = new LinkedHashMap<>();
        for (TransportMode transportMode : TransportMode.values()) {
            TrainClientRegistry.forEach(transportMode, (id, properties) -> {
                String baseTrainType = (properties != null && properties.baseTrainType != null) ? properties.baseTrainType : id;
                if (!vehicles.containsKey(baseTrainType)) {
                    String name = properties != null && properties.name != null ? properties.name.getString() : baseTrainType;
                    int color   = properties == null ? 0 : properties.color;
                    vehicles.put(baseTrainType,new VehicleEntry(baseTrainType,name,transportMode.name(),color));
                }
            });
        }
        return new ArrayList<>(vehicles.values());
    }
}
