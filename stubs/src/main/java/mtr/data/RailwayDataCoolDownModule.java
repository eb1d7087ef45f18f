// Stand-in for MTR's cool-down module: the route of the train a player rides.
package mtr.data;

import net.minecraft.world.entity.player.Player;

public class RailwayDataCoolDownModule {
	private final RailwayData railwayData;

	RailwayDataCoolDownModule(RailwayData railwayData) {
		this.railwayData = railwayData;
	}

	public Route getRidingRoute(Player player) {
		final TrainServer train = railwayData.findTrainWithRider(player.m_20148_());
		return train == null ? null : railwayData.dataCache.routeIdMap.get(train.currentRouteId());
	}
}
