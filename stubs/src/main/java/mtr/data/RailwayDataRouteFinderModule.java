// Stand-in for MTR's route finder module: how many routes run directly between two platforms (by their middles).
package mtr.data;

import net.minecraft.core.BlockPos;

public class RailwayDataRouteFinderModule {
	private final RailwayData railwayData;

	RailwayDataRouteFinderModule(RailwayData railwayData) {
		this.railwayData = railwayData;
	}

	public int getConnectionDensity(BlockPos from, BlockPos to) {
		int density = 0;
		for (final Route route : railwayData.routes) {
			for (int i = 1; i < route.platformIds.size(); i++) {
				final Platform previous = railwayData.dataCache.platformIdMap.get(route.platformIds.get(i - 1).platformId);
				final Platform current = railwayData.dataCache.platformIdMap.get(route.platformIds.get(i).platformId);
				if (previous != null && current != null && (previous.getMidPos().equals(from) && current.getMidPos().equals(to)
						|| previous.getMidPos().equals(to) && current.getMidPos().equals(from))) {
					density++;
				}
			}
		}
		return density;
	}
}
