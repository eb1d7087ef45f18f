package top.telrivik.mtrmsm.vehicles;

import java.util.Collections;

/**
 * Holds the registered {@link IVehicleInfoProvider}. Defaults to a provider
 * that returns an empty list.
 */
public class VehicleInfoProviderRegistry {

    public static final VehicleInfoProviderRegistry INSTANCE = new VehicleInfoProviderRegistry();

    /**
     * The empty-list default gives callers no vehicles instead of a null provider until one is
     * registered.
     */
    private IVehicleInfoProvider provider = Collections::emptyList;

    public void setProvider(IVehicleInfoProvider provider) {
        this.provider = provider;
    }

    public IVehicleInfoProvider getProvider() {
        return provider;
    }
}
