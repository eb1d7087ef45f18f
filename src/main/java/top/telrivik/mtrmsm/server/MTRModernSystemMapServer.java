/*
 * Installs a new VehicleInfoProvider as the provider held by VehicleInfoProviderRegistry.INSTANCE
 * each time init runs.
 */
package top.telrivik.mtrmsm.server;

import top.telrivik.mtrmsm.vehicles.VehicleInfoProvider;
import top.telrivik.mtrmsm.vehicles.VehicleInfoProviderRegistry;

public class MTRModernSystemMapServer {
	public static void init() {
		VehicleInfoProviderRegistry.INSTANCE.setProvider(new VehicleInfoProvider());
	}
}
