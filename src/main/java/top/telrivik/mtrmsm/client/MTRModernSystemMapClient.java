package top.telrivik.mtrmsm.client;

import top.telrivik.mtrmsm.vehicles.VehicleInfoProviderRegistry;

/**
 * Client entry point that installs the vehicle provider, then starts request syncing.
 */
public class MTRModernSystemMapClient {
    public static void init() {
        VehicleInfoProviderRegistry.INSTANCE.setProvider(new ClientVehicleInfoProvider());
        ClientSync.init();
    }
}
